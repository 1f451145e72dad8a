/*
 * Stand-in for the CAS server, the sign-in service this library works against. It is not CAS: a plain
 * JDK-only server on localhost that signs in any user with a non-blank password, answers SAML 1.1 ticket
 * validation and sends CAS single sign-out requests, so that the library and its example can run here.
 *
 * Run: java stubs/CasServer.java [port]   (port 8180 unless given; everything is served under /cas)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CasServer {
  /** Service tickets not yet validated: ticket -> {user, service}. */
  private static final Map<String, String[]> tickets = new ConcurrentHashMap<>();

  /** Sign-ins named by the CASTGC cookie: sign-in -> (ticket -> service), for single sign-out. */
  private static final Map<String, Map<String, String>> signIns = new ConcurrentHashMap<>();

  private static final AtomicInteger counter = new AtomicInteger();

  private static final SecureRandom random = new SecureRandom();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8180;
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/cas", CasServer::handle);
    server.start();
    System.out.println("CAS stand-in: http://localhost:" + port + "/cas/login");
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      boolean post = "POST".equals(exchange.getRequestMethod());
      Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
      String body = post ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : "";

      if (path.equals("/cas/login") && post) {
        params.putAll(parse(body));
        login(exchange, params.get("username"), params.get("password"), params.get("TARGET"));
      } else if (path.equals("/cas/login")) {
        // A GET always shows the form and ignores any CASTGC cookie, unlike CAS, which issues a
        // ticket without asking again when the browser already holds a valid sign-in.
        send(exchange, 200, form(params.get("TARGET"), ""));
      } else if (path.equals("/cas/samlValidate") && post) {
        validate(exchange, between(body, "<samlp:AssertionArtifact>", "</samlp:AssertionArtifact>"), params.get("TARGET"));
      } else if (path.equals("/cas/logout")) {
        logout(exchange, params.get("service"));
      } else {
        send(exchange, 404, "<html><body>Not found</body></html>");
      }
    } finally {
      exchange.close();
    }
  }

  private static void login(HttpExchange exchange, String user, String password, String target) throws IOException {
    if (user == null || user.trim().isEmpty() || password == null || password.isEmpty()) {
      send(exchange, 200, form(target, "<p>Enter your username and password.</p>"));
      return;
    }
    String signIn = "TGT-" + UUID.randomUUID();
    exchange.getResponseHeaders().add("Set-Cookie", "CASTGC=" + signIn + "; Path=/cas; HttpOnly");
    if (target == null || target.isEmpty()) {
      signIns.put(signIn, new ConcurrentHashMap<>());
      send(exchange, 200, "<html><body><p>Signed in as " + escape(user) + ".</p></body></html>");
      return;
    }
    String service = clean(target);
    String ticket = "ST-" + counter.incrementAndGet() + "-" + Long.toHexString(random.nextLong());
    // Tickets stay until they are validated or their sign-in ends and never expire, unlike CAS,
    // where an unvalidated service ticket expires after a short time.
    tickets.put(ticket, new String[] {user.trim(), service});
    Map<String, String> issued = new ConcurrentHashMap<>();
    issued.put(ticket, service);
    signIns.put(signIn, issued);
    redirect(exchange, service + (service.contains("?") ? "&" : "?") + "SAMLart=" + ticket);
  }

  private static void validate(HttpExchange exchange, String ticket, String target) throws IOException {
    String[] issued = ticket == null ? null : tickets.remove(ticket);
    String now = time(0);
    StringBuilder xml = new StringBuilder("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<SOAP-ENV:Header/><SOAP-ENV:Body><samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\""
        + " xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\" IssueInstant=\"" + now + "\" MajorVersion=\"1\""
        + " MinorVersion=\"1\" ResponseID=\"_" + UUID.randomUUID() + "\"><samlp:Status>");
    if (issued == null || target == null || !issued[1].equals(clean(target))) {
      xml.append("<samlp:StatusCode Value=\"samlp:Requester\"/><samlp:StatusMessage>Ticket ").append(escape(ticket))
          .append(" not recognized</samlp:StatusMessage></samlp:Status>");
    } else {
      xml.append("<samlp:StatusCode Value=\"samlp:Success\"/></samlp:Status><saml:Assertion AssertionID=\"_")
          .append(UUID.randomUUID()).append("\" IssueInstant=\"").append(now)
          .append("\" Issuer=\"localhost\" MajorVersion=\"1\" MinorVersion=\"1\"><saml:Conditions NotBefore=\"")
          .append(time(-60000)).append("\" NotOnOrAfter=\"").append(time(60000))
          .append("\"/><saml:AuthenticationStatement AuthenticationInstant=\"").append(now)
          .append("\" AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\"><saml:Subject>")
          .append("<saml:NameIdentifier>").append(escape(issued[0])).append("</saml:NameIdentifier>")
          .append("<saml:SubjectConfirmation><saml:ConfirmationMethod>urn:oasis:names:tc:SAML:1.0:cm:artifact")
          .append("</saml:ConfirmationMethod></saml:SubjectConfirmation></saml:Subject>")
          .append("</saml:AuthenticationStatement></saml:Assertion>");
    }
    send(exchange, 200, xml.append("</samlp:Response></SOAP-ENV:Body></SOAP-ENV:Envelope>").toString());
  }

  private static void logout(HttpExchange exchange, String service) throws IOException {
    String cookies = exchange.getRequestHeaders().getFirst("Cookie");
    String signIn = cookies == null ? null : between(cookies + ";", "CASTGC=", ";");
    Map<String, String> issued = signIn == null ? null : signIns.remove(signIn);
    if (issued != null) {
      for (Map.Entry<String, String> entry : issued.entrySet()) {
        tickets.remove(entry.getKey());
        sendLogoutRequest(entry.getValue(), entry.getKey());
      }
    }
    exchange.getResponseHeaders().add("Set-Cookie", "CASTGC=; Path=/cas; Max-Age=0");
    if (service != null && !service.isEmpty()) {
      redirect(exchange, service);
    } else {
      send(exchange, 200, "<html><body><p>Signed out.</p></body></html>");
    }
  }

  /** Single sign-out: tells the service that the session its ticket opened is over. */
  private static void sendLogoutRequest(String service, String ticket) {
    String request = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_" + UUID.randomUUID()
        + "\" Version=\"2.0\" IssueInstant=\"" + time(0) + "\"><saml:NameID xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
        + "@NOT_USED@</saml:NameID><samlp:SessionIndex>" + ticket + "</samlp:SessionIndex></samlp:LogoutRequest>";
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(service).openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setDoOutput(true);
      connection.getOutputStream().write(("logoutRequest=" + URLEncoder.encode(request, "UTF-8")).getBytes(StandardCharsets.UTF_8));
      connection.getResponseCode();
      connection.disconnect();
    } catch (IOException e) {
      System.out.println("Logout request to " + service + " failed: " + e);
    }
  }

  private static String form(String target, String message) {
    return "<html><body><h1>CAS stand-in: sign in</h1>" + message + "<form method=\"post\" action=\"/cas/login\">"
        + "<p>Username <input name=\"username\"></p><p>Password <input name=\"password\" type=\"password\"></p>"
        + "<input type=\"hidden\" name=\"TARGET\" value=\"" + escape(target == null ? "" : target) + "\">"
        + "<p><input type=\"submit\" value=\"Sign in\"></p></form></body></html>";
  }

  /** The service URL without a session id in its path, as CAS compares services. */
  private static String clean(String service) {
    return service.replaceAll(";jsessionid=[^?#]*", "");
  }

  private static String between(String text, String start, String end) {
    int from = text.indexOf(start);
    int to = from < 0 ? -1 : text.indexOf(end, from + start.length());
    return to < 0 ? null : text.substring(from + start.length(), to).trim();
  }

  private static Map<String, String> parse(String query) {
    Map<String, String> params = new HashMap<>();
    if (query != null) {
      for (String pair : query.split("&")) {
        int equals = pair.indexOf('=');
        if (equals > 0) {
          params.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
        }
      }
    }
    return params;
  }

  private static String decode(String text) {
    try {
      return URLDecoder.decode(text, "UTF-8");
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String escape(String text) {
    return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }

  private static String time(long offset) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(System.currentTimeMillis() + offset));
  }

  private static void redirect(HttpExchange exchange, String location) throws IOException {
    exchange.getResponseHeaders().add("Location", location);
    exchange.sendResponseHeaders(302, -1);
  }

  private static void send(HttpExchange exchange, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", text.startsWith("<SOAP") ? "text/xml; charset=UTF-8" : "text/html; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
