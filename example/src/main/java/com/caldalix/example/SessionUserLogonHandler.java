package com.caldalix.example;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.validation.Assertion;

import com.caldalix.cas.client.validation.ILogonHandler;

/** Keeps the signed-in user's name in the session as "user". */
public class SessionUserLogonHandler implements ILogonHandler {
  public void onLogon(HttpServletRequest request, HttpServletResponse response, Assertion assertion) {
    // getSession() makes a session if none exists. A later logon overwrites the name.
    request.getSession().setAttribute("user", assertion.getPrincipal().getName());
  }
}
