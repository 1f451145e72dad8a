package com.caldalix.cas.client;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.validation.Assertion;

import com.caldalix.cas.client.session.SingleSignOutHttpSessionListener;

/** The CAS stand-in, a web application in Jetty configured as its users do, and a client without redirects. */
public final class TestApp {
  public static final String CAS = "http://localhost:8180/cas";
  /**
   * The trailing slash matters: signIn posts this exact URL as TARGET and expects it back as
   * Location.
   */
  public static final String APP = "http://localhost:8089/";

  private static Process cas;

  /** Starts the CAS stand-in the way the README does, once for all tests; it stops when they end. */
  public static synchronized void startCas() throws Exception {
    if (cas != null) {
      return;
    }
    // The java launcher runs the single source file directly. The stubs and target paths are
    // relative to the working directory, so tests must run from the project root.
    cas = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CasServer.java", "8180")
        .redirectErrorStream(true).redirectOutput(new File("target/cas-stand-in.log")).start();
    // The child process would otherwise outlive the test JVM and keep port 8180 taken.
    Runtime.getRuntime().addShutdownHook(new Thread(cas::destroy));
    // Polls every 100 ms, up to 300 times (about 30 seconds), until the port accepts a connection.
    for (int i = 0; i < 300; i++) {
      try (Socket socket = new Socket("localhost", 8180)) {
        return;
      } catch (IOException e) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("CAS stand-in did not start");
  }

  /** A web application whose page shows the signed-in user, with the parameters that the filters read. */
  public static ServletContextHandler app() {
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setInitParameter("casServerUrlPrefix", CAS);
    context.setInitParameter("serverName", "http://localhost:8089");
    context.setInitParameter("artifactParameterName", "SAMLart");
    context.setInitParameter("serviceParameterName", "TARGET");
    context.setInitParameter("successLogoutUrl", APP);
    context.addEventListener(new SingleSignOutHttpSessionListener());
    context.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Assertion assertion = (Assertion) request.getSession().getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION);
        // Without an assertion the body is "page " with nothing after it, which tests use to
        // detect a signed-out session.
        response.getWriter().print("page " + (assertion == null ? "" : assertion.getPrincipal().getName()));
      }
    }), "/*");
    return context;
  }

  public static Server start(ServletContextHandler context) throws Exception {
    Server server = new Server(8089);
    server.setHandler(context);
    server.start();
    return server;
  }

  /** Sends a GET, or a form POST when body is given, and does not follow redirects. */
  public static HttpURLConnection request(String url, String cookie, String body) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Tests assert on the 302 status and the Location header themselves, so redirects must not be
    // followed.
    connection.setInstanceFollowRedirects(false);
    if (cookie != null) {
      connection.setRequestProperty("Cookie", cookie);
    }
    if (body != null) {
      connection.setDoOutput(true);
      // Writing a body makes HttpURLConnection send a POST, with a form-encoded content type
      // unless one is set.
      connection.getOutputStream().write(body.getBytes("UTF-8"));
    }
    return connection;
  }

  public static String text(HttpURLConnection connection) throws IOException {
    // getInputStream throws for error statuses, so text only reads successful responses.
    InputStream in = connection.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int b; (b = in.read()) != -1;) {
      out.write(b);
    }
    return out.toString("UTF-8");
  }

  public static String cookie(HttpURLConnection connection) {
    // Keeps only the name=value part. It throws a NullPointerException when the response sets no
    // cookie.
    return connection.getHeaderField("Set-Cookie").split(";")[0];
  }

  /**
   * Signs in as a browser does: opens the app, signs in at the stand-in for it and follows the redirect back
   * with the ticket, which the app answers with a redirect to itself.
   * @return the ticket, the app's session cookie and the stand-in's CASTGC cookie
   */
  public static String[] signIn(String user) throws IOException {
    // This first request only obtains the app's session cookie, so the ticket is later validated
    // in that same session.
    String session = cookie(request(APP, null, null));
    // The user name is not URL-encoded, so it must contain only URL-safe characters.
    HttpURLConnection login = request(CAS + "/login", null,
        "username=" + user + "&password=secret&TARGET=" + URLEncoder.encode(APP, "UTF-8"));
    String back = login.getHeaderField("Location");
    HttpURLConnection validation = request(back, session, null);
    assertEquals(302, validation.getResponseCode());
    assertEquals(APP, validation.getHeaderField("Location"));
    // 8 is the length of "SAMLart=", so ".../?SAMLart=ST-1-ab" gives "ST-1-ab". The fourth
    // element, the ticket URL, lets a test replay the ticket.
    return new String[] {back.substring(back.indexOf("SAMLart=") + 8), session, cookie(login), back};
  }
}
