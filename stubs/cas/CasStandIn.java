/*
 * Stand-in for a CAS single sign-on server (used by CasSecurityApplication and its test); not
 * a CAS rebuild. JDK only, on 127.0.0.1, base path /cas:
 *   GET  /cas/login?service=S          a login form
 *   POST /cas/login (username, password, service)
 *                                      any non-blank username and password sign in: a one-time service
 *                                      ticket ST-... is issued and the browser is sent to S?ticket=ST-...
 *   GET  /cas/serviceValidate?ticket=T&service=S   (also /cas/p3/serviceValidate)
 *                                      the CAS 2.0 XML answer: the user of an unused ticket issued for S,
 *                                      else INVALID_TICKET
 *   GET  /cas/logout[?service=S]       ends nothing (no CAS session here); redirects to S when given
 * Start: java stubs/cas/CasStandIn.java [port]   (default 18085)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CasStandIn {

  /** ticket -> {user, service} */
  private static final Map<String, String[]> TICKETS = new ConcurrentHashMap<>();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 18085;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/cas/login", CasStandIn::login);
    server.createContext("/cas/serviceValidate", CasStandIn::validate);
    server.createContext("/cas/p3/serviceValidate", CasStandIn::validate);
    server.createContext("/cas/logout", CasStandIn::logout);
    server.start();
    System.out.println("CAS stand-in on http://127.0.0.1:" + port + "/cas");
  }

  private static void login(HttpExchange exchange) throws IOException {
    Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
    if ("POST".equals(exchange.getRequestMethod())) {
      params.putAll(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
      String user = params.get("username");
      String password = params.get("password");
      String service = params.get("service");
      // Without a service the form is shown again even for valid credentials, and renew and
      // gateway are ignored. CAS itself would sign the user in and honour those parameters.
      if (!blank(user) && !blank(password) && !blank(service)) {
        String ticket = "ST-" + UUID.randomUUID();
        TICKETS.put(ticket, new String[] {user, service});
        redirect(exchange, service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
        return;
      }
    }
    String service = params.getOrDefault("service", "");
    String form = "<html><body><h3>CAS stand-in</h3><form method='post' action='/cas/login'>"
        + "<input type='hidden' name='service' value='" + service.replace("'", "&#39;") + "'/>"
        + "<input name='username'/><input name='password' type='password'/><button>Sign in</button></form></body></html>";
    send(exchange, 200, "text/html;charset=UTF-8", form);
  }

  private static void validate(HttpExchange exchange) throws IOException {
    Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
    String ticket = params.getOrDefault("ticket", "");
    // Unused tickets stay in the map until their first validation, whereas CAS expires unvalidated
    // service tickets after a short time.
    String[] issued = TICKETS.remove(ticket);
    String body;
    if (issued != null && issued[1].equals(params.get("service"))) {
      // /p3/serviceValidate returns the same answer with no cas:attributes, unlike CAS protocol 3,
      // which lists the user's attributes.
      body = "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'><cas:authenticationSuccess><cas:user>"
          + issued[0] + "</cas:user></cas:authenticationSuccess></cas:serviceResponse>";
    } else {
      // A ticket presented for another service also gets INVALID_TICKET here, where CAS answers
      // INVALID_SERVICE.
      body = "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'><cas:authenticationFailure code='INVALID_TICKET'>"
          + "ticket " + ticket + " not recognized</cas:authenticationFailure></cas:serviceResponse>";
    }
    send(exchange, 200, "application/xml;charset=UTF-8", body);
  }

  private static void logout(HttpExchange exchange) throws IOException {
    String service = query(exchange.getRequestURI().getRawQuery()).get("service");
    if (!blank(service)) {
      redirect(exchange, service);
    } else {
      send(exchange, 200, "text/plain;charset=UTF-8", "logged out");
    }
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> params = new HashMap<>();
    if (raw == null || raw.isEmpty()) {
      return params;
    }
    for (String pair : raw.split("&")) {
      int index = pair.indexOf('=');
      String key = index < 0 ? pair : pair.substring(0, index);
      String value = index < 0 ? "" : pair.substring(index + 1);
      params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
    }
    return params;
  }

  private static boolean blank(String value) {
    return value == null || value.trim().isEmpty();
  }

  private static void redirect(HttpExchange exchange, String location) throws IOException {
    exchange.getResponseHeaders().add("Location", location);
    exchange.sendResponseHeaders(302, -1);
    exchange.close();
  }

  private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

}
