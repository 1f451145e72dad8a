/*
 * Links tickets to HTTP sessions and ends those sessions at logout. On non-POST requests a ticket
 * parameter stores the current session under that ticket in a static storage, shared by every
 * filter instance and read by the session listener. A POST whose logoutRequest XML has a
 * SessionIndex removes that session, passes it to the logout handler and stops there. A
 * logoutRequest without a SessionIndex falls through instead. Afterwards, requests whose URI
 * contains logout, or that have a logout or logOff parameter, run the handler on the current
 * session and are redirected to the server's logout page, while all other requests continue down
 * the chain.
 */
package com.caldalix.cas.client.session;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.session.HashMapBackedSessionMappingStorage;
import org.jasig.cas.client.session.SessionMappingStorage;
import org.jasig.cas.client.util.AbstractConfigurationFilter;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.util.XmlUtils;

/**
 * Filter handling single sign-out: maps service tickets to sessions, ends the
 * mapped session on a CAS logout request, and on a local logout request calls
 * the logout handler and redirects to the CAS server logout page.
 */
public final class SingleSignOutFilter extends AbstractConfigurationFilter {
  /**
   * Set by setLogoutHandler, or created at init from the logoutHandler parameter when still null.
   */
  private ILogoutHandler logoutHandler;
  
  private String successLogoutUrl;
  
  private String casServerUrlPrefix;
  
  public String getCasServerUrlPrefix() {
    return casServerUrlPrefix;
  }
  
  public void setCasServerUrlPrefix(String casServerUrlPrefix) {
    this.casServerUrlPrefix = casServerUrlPrefix;
  }
  
  public String getSuccessLogoutUrl() {
    return successLogoutUrl;
  }
  
  public void setSuccessLogoutUrl(String successLogoutUrl) {
    this.successLogoutUrl = successLogoutUrl;
  }
  
  public void setLogoutHandler(ILogoutHandler logoutHandler) {
    this.logoutHandler = logoutHandler;
  }
  
  private String artifactParameterName = "ticket";
  
  /**
   * Static, so setSessionMappingStorage on any instance replaces the storage for every filter and
   * for the session listener.
   */
  private static SessionMappingStorage SESSION_MAPPING_STORAGE = new HashMapBackedSessionMappingStorage();
  
  public void init(FilterConfig filterConfig) throws ServletException {
    // Init parameters replace values set earlier through the setters. casServerUrlPrefix and
    // successLogoutUrl become null when their parameters are absent.
    setArtifactParameterName(getPropertyFromInitParams(filterConfig, "artifactParameterName", "ticket"));
    setCasServerUrlPrefix(getPropertyFromInitParams(filterConfig, "casServerUrlPrefix", null));
    setSuccessLogoutUrl(getPropertyFromInitParams(filterConfig, "successLogoutUrl", null));
    
    if (logoutHandler == null) {
      try {
        String logOutHandlerClazz = getPropertyFromInitParams(filterConfig,
            "logoutHandler", "com.caldalix.cas.client.session.SessionValidateLogoutHandler");
        // The class must be visible to the context class loader and have a public no-argument
        // constructor. Any failure, including a class that is not an ILogoutHandler, aborts init
        // with ServletException.
        Class handlerClass = Thread.currentThread().getContextClassLoader().loadClass(logOutHandlerClazz);
        
        logoutHandler = (ILogoutHandler) handlerClass.newInstance();
      }catch(Throwable e) {
        throw new ServletException(e);
      }
    }
    
    init();
  }
  
  public void init() {
    CommonUtils.assertNotNull(this.artifactParameterName, "artifactParameterName cannot be null.");
    CommonUtils.assertNotNull(SESSION_MAPPING_STORAGE, "sessionMappingStorage cannote be null.");
  }
  
  public void setArtifactParameterName(String artifactParameterName) {
    this.artifactParameterName = artifactParameterName;
  }
  
  public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
      final FilterChain filterChain) throws IOException, ServletException {
    
    HttpServletRequest request = (HttpServletRequest) servletRequest;
    
    if ("POST".equals(request.getMethod())) {
      final String logoutRequest = request.getParameter("logoutRequest");
      
      if (CommonUtils.isNotBlank(logoutRequest)) {
        // SessionIndex carries the ticket under which the session was stored on the non-POST path.
        final String sessionIdentifier = XmlUtils.getTextForElement(logoutRequest, "SessionIndex");
        
        if (CommonUtils.isNotBlank(sessionIdentifier)) {
          // Removing the entry means a repeated logout request for the same ticket finds no
          // session and does nothing.
          final HttpSession session = SESSION_MAPPING_STORAGE.removeSessionByMappingId(sessionIdentifier);
          if (session != null) {
            session.getId();
            
            // IllegalStateException is ignored so that a session already invalidated does not fail
            // the logout request.
            try {
              if(logoutHandler != null) {
                logoutHandler.onLogout(sessionIdentifier, session, null, null);
              }

            }catch(final IllegalStateException e) {
              // nothing to do
            }
          }
          // Ends without calling the chain or writing a body.
          return;
        }
      }
    } else {
      final String artifact = request.getParameter(this.artifactParameterName);
      // getSession creates a session when none exists, so every non-POST request ends up with one.
      final HttpSession session = request.getSession();
      
      if (CommonUtils.isNotBlank(artifact)) {
        SESSION_MAPPING_STORAGE.addSessionById(artifact, session);
      }
    }
    
    // A URI such as /app/logout.jsp, or a logout or logOff parameter, marks a local logout. A POST
    // without a usable logoutRequest can also reach this check.
    if(request.getParameter("logout") == null && request.getRequestURI().indexOf("logout") == -1 && request.getParameter("logOff") == null) {
      filterChain.doFilter(servletRequest, servletResponse);
      return;
      
    }
    
    HttpSession session = request.getSession();
    
    // Unlike the server-initiated path, this passes no ticket but does pass the live request and
    // response.
    logoutHandler.onLogout(null, session, request, (HttpServletResponse)servletResponse);
    
    HttpServletResponse response = (HttpServletResponse) servletResponse;
    
    // With prefix P and success URL S this gives P/logout?service=S, with S not URL-encoded. A
    // null prefix or URL appears as the text null.
    String url = new StringBuffer(String.valueOf(casServerUrlPrefix)).append("/logout?service=").append(successLogoutUrl)
        .toString();
    response.sendRedirect(url);
  }
  
  public void setSessionMappingStorage(final SessionMappingStorage storage) {
    SESSION_MAPPING_STORAGE = storage;
  }
  
  public static SessionMappingStorage getSessionMappingStorage() {
    return SESSION_MAPPING_STORAGE;
  }
  
  public void destroy() {
    // nothing to do
  }
}
