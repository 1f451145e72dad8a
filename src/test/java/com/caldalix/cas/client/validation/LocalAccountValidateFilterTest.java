/*
 * Maps the local account filter twice: on /own with a test account class set through
 * accountValidateClass, and on /default without one. It then posts account checks to each.
 */
package com.caldalix.cas.client.validation;

import static org.junit.Assert.assertEquals;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

import com.caldalix.cas.client.TestApp;

public class LocalAccountValidateFilterTest {
  public static class Accounts implements IAccountValidate {
    public boolean validateAccount(String accountName, String password) {
      // Only dave with password secret passes.
      return "dave".equals(accountName) && "secret".equals(password);
    }
  }

  private static String post(String path, String body) throws Exception {
    return TestApp.text(TestApp.request(TestApp.APP + path, null, body));
  }

  @Test
  public void answersAccountChecksAndPassesOtherRequests() throws Exception {
    ServletContextHandler app = TestApp.app();
    app.addFilter(LocalAccountValidateFilter.class, "/own/*", EnumSet.of(DispatcherType.REQUEST))
        .setInitParameter("accountValidateClass", Accounts.class.getName());
    app.addFilter(LocalAccountValidateFilter.class, "/default/*", EnumSet.of(DispatcherType.REQUEST));
    Server server = TestApp.start(app);
    try {
      // The exact reply the filter writes for an accepted account.
      String success = "<casClient:proxySuccess>sucess</casClient:proxySuccess>";
      assertEquals(success, post("own", "caldalix_accountName=dave&caldalix_password=secret"));
      assertEquals("", post("own", "caldalix_accountName=dave&caldalix_password=wrong"));
      // Without accountValidateClass, even dave's right password gives an empty body.
      assertEquals("", post("default", "caldalix_accountName=dave&caldalix_password=secret"));
      // An empty account name is not treated as an account check, so the request reaches the page,
      // as a plain GET with no form does.
      assertEquals("page ", post("own", "caldalix_accountName=&caldalix_password=secret"));
      assertEquals("page ", TestApp.text(TestApp.request(TestApp.APP + "own", null, null)));
    } finally {
      server.stop();
    }
  }
}
