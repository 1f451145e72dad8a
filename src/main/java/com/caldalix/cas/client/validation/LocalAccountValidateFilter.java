/*
 * Checks the account name and password in POST requests against a pluggable validator and lets all
 * other requests continue down the chain. The validator comes from setAccountValidate or, failing
 * that, from the accountValidateClass init parameter, whose default class rejects every account. A
 * POST with a non-blank account name is answered directly. A valid account gets a short success
 * element and a rejected one an empty body, and the chain is not called in either case.
 */
package com.caldalix.cas.client.validation;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.client.util.AbstractConfigurationFilter;
import org.jasig.cas.client.util.CommonUtils;

  public final class LocalAccountValidateFilter extends AbstractConfigurationFilter {

  public void setAccountValidate(IAccountValidate accountValidate) {
    this.accountValidate = accountValidate;
  }

  private IAccountValidate accountValidate = null;
  
  public void init(FilterConfig filterConfig) throws ServletException {
    // A validator set before init wins, and the init parameter is then not read.
    if(accountValidate != null) return;
    
    String clazz = getPropertyFromInitParams(filterConfig, "accountValidateClass", "com.caldalix.cas.client.validation.FalseAccountValidate");
    if(clazz != null) {
      
      try {
        // Load or construction failures are only printed and leave accountValidate null. A class
        // that is not an IAccountValidate throws ClassCastException out of init.
        Class validateClass = Thread.currentThread().getContextClassLoader().loadClass(clazz);
        
        try {
          accountValidate = (IAccountValidate) validateClass.newInstance();
        }catch(InstantiationException e1) {
          e1.printStackTrace();
        }catch(IllegalAccessException e1) {
          e1.printStackTrace();
        }
      }catch(ClassNotFoundException e) {
        e.printStackTrace();
      }
    }
  }
  
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) servletRequest;

    if ("POST".equals(request.getMethod())) {
      // Without a validator, every POST gets a fixed HTML page and the writer is closed, whatever
      // the parameters.
      if(accountValidate == null) {
        Writer out = servletResponse.getWriter();
        out.append("<html><body><h1>???????????????????????????????????????????????</h1>");
        out.append("</body></html>");
        out.close();
        return;
      }
      
      String accountName = request.getParameter("caldalix_accountName");
      String password = request.getParameter("caldalix_password");
      
      // A missing or blank account name falls through to the chain, so ordinary form posts without
      // these fields pass untouched.
      if (CommonUtils.isNotBlank(accountName)) {
        if(accountValidate.validateAccount(accountName, password)) {
          Writer out = servletResponse.getWriter();
          out.write("<casClient:proxySuccess>sucess</casClient:proxySuccess>");
        

          return;
        }
        // A rejected account ends the request with no body written.
        return;
      }
    }
    
    filterChain.doFilter(servletRequest, servletResponse);
  }
  
  public void destroy() {
    // nothing to do
  }
}
