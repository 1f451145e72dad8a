package com.caldalix.cas.client.validation;

import static org.junit.Assert.assertEquals;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jasig.cas.client.validation.Assertion;
import org.junit.Test;

import com.caldalix.cas.client.TestApp;

public class CaldaLixSaml11TicketValidationFilterTest {
  public static class Handler implements ILogonHandler {
    static String user;

    public void onLogon(HttpServletRequest request, HttpServletResponse response, Assertion assertion) {
      user = assertion.getPrincipal().getName();
    }
  }

  @Test
  public void validatesTicketOnceAndCallsLogonHandler() throws Exception {
    ServletContextHandler app = TestApp.app();
    app.setInitParameter("logonHandler", Handler.class.getName());
    app.addFilter(CaldaLixSaml11TicketValidationFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    TestApp.startCas();
    Server server = TestApp.start(app);
    try {
      String[] signIn = TestApp.signIn("alice");
      assertEquals("alice", Handler.user);
      assertEquals("page alice", TestApp.text(TestApp.request(TestApp.APP, signIn[1], null)));
      assertEquals(500, TestApp.request(signIn[3], null, null).getResponseCode());
    } finally {
      // Stopping in finally frees port 8089 for the other tests, even when an assertion fails.
      server.stop();
    }
  }
}
