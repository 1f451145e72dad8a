/*
 * Validates SAML 1.1 tickets through the base validation filter, reading the ticket from the
 * SAMLart parameter and the service from TARGET. At init it may create a logon handler from the
 * logonHandler parameter. After each successful validation it hands the request, response and
 * assertion to that handler. The validator targets casServerUrlPrefix and uses a clock tolerance
 * taken from the tolerance parameter.
 */
package com.caldalix.cas.client.validation;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.validation.AbstractTicketValidationFilter;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.Saml11TicketValidator;
import org.jasig.cas.client.validation.TicketValidator;

public class CaldaLixSaml11TicketValidationFilter extends
    AbstractTicketValidationFilter {

  private ILogonHandler logonHandler;
  
  public void setLogonHandler(ILogonHandler logonHandler) {
    this.logonHandler = logonHandler;
  }
  
  public CaldaLixSaml11TicketValidationFilter() {
    this.setArtifactParameterName("SAMLart");
    
    this.setServiceParameterName("TARGET");
  }
  
  @Override
  protected void initInternal(final FilterConfig filterConfig) throws ServletException {
    super.initInternal(filterConfig);
    
    try {
      // Without the parameter, any handler set through setLogonHandler is kept. A named class
      // replaces it, but load, construction or cast failures are only printed and leave the
      // previous handler in place.
      String logonHandlerClazz = getPropertyFromInitParams(filterConfig, "logonHandler", null);
      if(logonHandlerClazz == null) {
        return;
      }
      
      Class handlerClazz = Thread.currentThread().getContextClassLoader().loadClass(logonHandlerClazz);
      
      logonHandler = (ILogonHandler) handlerClazz.newInstance();
      
    }catch(Throwable e) {
      e.printStackTrace();
    }
  }

  @Override
  protected final TicketValidator getTicketValidator(FilterConfig filterConfig) {
    final Saml11TicketValidator validator = new Saml11TicketValidator(getPropertyFromInitParams(filterConfig, "casServerUrlPrefix", null));
    // Defaults to 1000. A non-numeric value makes parseLong throw NumberFormatException out of
    // this method.
    final String tolerance = getPropertyFromInitParams(filterConfig, "tolerance", "1000");
   
    validator.setTolerance(Long.parseLong(tolerance));
    return validator;
  }
 
  @Override
  protected void onSuccessfulValidation(HttpServletRequest request,
      HttpServletResponse response, Assertion assertion) {
      if(logonHandler != null) {
        logonHandler.onLogon(request, response, assertion);
      }
  }
}
