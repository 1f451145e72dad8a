/*
 * Logout callback. The filter passes a null ticket on user-initiated logout, and null request and
 * response on server-initiated logout.
 */
package com.caldalix.cas.client.session;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface ILogoutHandler {
  public void onLogout(String ticket, HttpSession session, HttpServletRequest request, HttpServletResponse response);
}
