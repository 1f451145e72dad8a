package com.caldalix.cas.client.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.HttpURLConnection;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.caldalix.cas.client.TestApp;
import com.caldalix.cas.client.validation.CaldaLixSaml11TicketValidationFilter;

public class SingleSignOutFilterTest {
  private static Server server;

  @BeforeClass
  public static void start() throws Exception {
    TestApp.startCas();
    ServletContextHandler app = TestApp.app();
    // Jetty runs filters with the same mapping in the order they are added, so a logout request
    // reaches this filter before the validation filter sees it.
    app.addFilter(SingleSignOutFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    app.addFilter(CaldaLixSaml11TicketValidationFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    server = TestApp.start(app);
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  @Test
  public void casLogoutEndsTheAppSession() throws Exception {
    String[] signIn = TestApp.signIn("bob");
    assertEquals("page bob", TestApp.text(TestApp.request(TestApp.APP, signIn[1], null)));

    assertEquals(200, TestApp.request(TestApp.CAS + "/logout", signIn[2], null).getResponseCode());
    assertEquals("page ", TestApp.text(TestApp.request(TestApp.APP, signIn[1], null)));
  }

  @Test
  public void localLogoutEndsSessionAndItsMappingAndRedirectsToCas() throws Exception {
    String[] signIn = TestApp.signIn("carol");

    HttpURLConnection logout = TestApp.request(TestApp.APP + "?logout", signIn[1], null);
    assertEquals(302, logout.getResponseCode());
    assertEquals(TestApp.CAS + "/logout?service=" + TestApp.APP, logout.getHeaderField("Location"));
    assertEquals("page ", TestApp.text(TestApp.request(TestApp.APP, signIn[1], null)));
    // signIn[0] is the ticket. A null result shows that the local sign-out also dropped the
    // ticket's entry from the filter's shared mapping storage.
    assertNull(SingleSignOutFilter.getSessionMappingStorage().removeSessionByMappingId(signIn[0]));
  }
}
