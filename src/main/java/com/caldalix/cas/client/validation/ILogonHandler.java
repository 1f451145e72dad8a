/*
 * Callback given the request, response and validated assertion after the SAML filter accepts a
 * ticket.
 */
package com.caldalix.cas.client.validation;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.validation.Assertion;

public interface ILogonHandler {
  public void onLogon(HttpServletRequest request, HttpServletResponse response, Assertion assertion);
}
