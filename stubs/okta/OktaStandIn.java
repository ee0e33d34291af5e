/*
 * Stand-in for an Okta OAuth2 / OpenID Connect authorization server (used by OktaSecurityApplication
 * and its test); not an Okta rebuild. JDK only, on 127.0.0.1, issuer http://127.0.0.1:<port>/oauth2/default:
 *   GET  .../.well-known/openid-configuration   the issuer's metadata
 *   GET  .../v1/authorize?response_type=code&client_id&redirect_uri&scope&state[&nonce]   a sign-in form
 *   POST .../v1/authorize (username, password and the query above)
 *                          any non-blank username and password sign in: a one-time code is issued and the
 *                          browser is sent to redirect_uri?code=...&state=...
 *   POST .../v1/token      grant_type=authorization_code; the client by HTTP Basic or form fields; answers
 *                          an access token and an RS256 id_token (sub and preferred_username = the username)
 *   GET  .../v1/userinfo   Bearer access token -> sub, preferred_username, name, email
 *   GET  .../v1/keys       the JSON Web Key Set of the (per start generated) signing key
 * Start: java stubs/okta/OktaStandIn.java [port [clientId [clientSecret]]]
 *        (defaults 18084 platform-client platform-secret, as in application-security-okta.properties)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OktaStandIn {

  private static String issuer;
  private static String clientId;
  private static String clientSecret;
  private static KeyPair keys;
  /** code -> the authorize request's parameters plus username */
  private static final Map<String, Map<String, String>> CODES = new ConcurrentHashMap<>();
  /** access token -> username */
  private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 18084;
    clientId = args.length > 1 ? args[1] : "platform-client";
    clientSecret = args.length > 2 ? args[2] : "platform-secret";
    issuer = "http://127.0.0.1:" + port + "/oauth2/default";
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    keys = generator.generateKeyPair();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/oauth2/default/.well-known/openid-configuration", OktaStandIn::metadata);
    server.createContext("/oauth2/default/v1/authorize", OktaStandIn::authorize);
    server.createContext("/oauth2/default/v1/token", OktaStandIn::token);
    server.createContext("/oauth2/default/v1/userinfo", OktaStandIn::userinfo);
    server.createContext("/oauth2/default/v1/keys", OktaStandIn::jwks);
    server.start();
    System.out.println("Okta stand-in, issuer " + issuer);
  }

  private static void metadata(HttpExchange exchange) throws IOException {
    send(exchange, 200, "application/json", "{\"issuer\":\"" + issuer + "\",\"authorization_endpoint\":\"" + issuer + "/v1/authorize\","
        + "\"token_endpoint\":\"" + issuer + "/v1/token\",\"userinfo_endpoint\":\"" + issuer + "/v1/userinfo\","
        + "\"jwks_uri\":\"" + issuer + "/v1/keys\",\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"],"
        + "\"id_token_signing_alg_values_supported\":[\"RS256\"],\"scopes_supported\":[\"openid\",\"profile\",\"email\"]}");
  }

  private static void authorize(HttpExchange exchange) throws IOException {
    Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
    if ("POST".equals(exchange.getRequestMethod())) {
      params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
    }
    String redirectUri = params.get("redirect_uri");
    // Only client_id, response_type and a non-blank redirect_uri are checked. Okta also rejects a
    // redirect_uri that is not registered for the client, while here any address is accepted.
    if (!clientId.equals(params.get("client_id")) || !"code".equals(params.get("response_type")) || blank(redirectUri)) {
      send(exchange, 400, "application/json", "{\"error\":\"invalid_request\"}");
      return;
    }
    if ("POST".equals(exchange.getRequestMethod()) && !blank(params.get("username")) && !blank(params.get("password"))) {
      String code = UUID.randomUUID().toString();
      params.remove("password");
      CODES.put(code, params);
      String state = params.get("state");
      redirect(exchange, redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
          + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
      return;
    }
    StringBuilder page = new StringBuilder("<html><body><h3>Okta stand-in</h3><form method='post' action='/oauth2/default/v1/authorize'>");
    // code_challenge is not among the fields carried into the form, so PKCE is dropped and the
    // token endpoint never checks a code_verifier, unlike Okta, which verifies it when a challenge
    // was sent.
    for (String name : Arrays.asList("response_type", "client_id", "redirect_uri", "scope", "state", "nonce")) {
      if (params.get(name) != null) {
        page.append("<input type='hidden' name='").append(name).append("' value='").append(params.get(name).replace("'", "&#39;")).append("'/>");
      }
    }
    page.append("<input name='username'/><input name='password' type='password'/><button>Sign in</button></form></body></html>");
    send(exchange, 200, "text/html;charset=UTF-8", page.toString());
  }

  private static void token(HttpExchange exchange) throws IOException {
    Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    String id = params.get("client_id");
    String secret = params.get("client_secret");
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization != null && authorization.startsWith("Basic ")) {
      String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
      id = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
      secret = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : null;
    }
    if (!clientId.equals(id) || !clientSecret.equals(secret)) {
      send(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}");
      return;
    }
    // Only the authorization_code grant is served, and a code stays valid until it is used, with
    // no expiry. Okta also serves grants such as refresh_token and client_credentials, and its
    // codes expire.
    Map<String, String> issued = "authorization_code".equals(params.get("grant_type")) ? CODES.remove(params.getOrDefault("code", "")) : null;
    if (issued == null || !issued.get("redirect_uri").equals(params.get("redirect_uri"))) {
      send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
      return;
    }
    String user = issued.get("username");
    // The access token is an opaque random string looked up in TOKENS, not a signed JWT as Okta's
    // authorization servers issue, and nothing checks it against expires_in.
    String accessToken = "AT-" + UUID.randomUUID();
    TOKENS.put(accessToken, user);
    long now = System.currentTimeMillis() / 1000;
    String claims = "{\"iss\":\"" + issuer + "\",\"sub\":\"" + json(user) + "\",\"aud\":\"" + clientId + "\",\"iat\":" + now
        + ",\"exp\":" + (now + 3600) + (issued.get("nonce") == null ? "" : ",\"nonce\":\"" + json(issued.get("nonce")) + "\"")
        + ",\"preferred_username\":\"" + json(user) + "\",\"name\":\"" + json(user) + "\"}";
    String scope = issued.getOrDefault("scope", "openid");
    send(exchange, 200, "application/json", "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,"
        + "\"scope\":\"" + json(scope) + "\"" + (scope.contains("openid") ? ",\"id_token\":\"" + jwt(claims) + "\"" : "") + "}");
  }

  private static void userinfo(HttpExchange exchange) throws IOException {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String user = authorization == null || !authorization.startsWith("Bearer ") ? null : TOKENS.get(authorization.substring(7));
    if (user == null) {
      send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
      return;
    }
    // Every field comes from the username whatever the scope, with a made-up email address, where
    // Okta returns the user's profile values for the granted scopes.
    send(exchange, 200, "application/json", "{\"sub\":\"" + json(user) + "\",\"preferred_username\":\"" + json(user) + "\",\"name\":\""
        + json(user) + "\",\"email\":\"" + json(user) + "@example.invalid\"}");
  }

  private static void jwks(HttpExchange exchange) throws IOException {
    RSAPublicKey key = (RSAPublicKey) keys.getPublic();
    send(exchange, 200, "application/json", "{\"keys\":[{\"kty\":\"RSA\",\"alg\":\"RS256\",\"use\":\"sig\",\"kid\":\"stand-in\","
        + "\"n\":\"" + base64Url(unsigned(key.getModulus())) + "\",\"e\":\"" + base64Url(unsigned(key.getPublicExponent())) + "\"}]}");
  }

  private static String jwt(String claims) {
    try {
      String content = base64Url("{\"alg\":\"RS256\",\"kid\":\"stand-in\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
          + base64Url(claims.getBytes(StandardCharsets.UTF_8));
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initSign(keys.getPrivate());
      signature.update(content.getBytes(StandardCharsets.US_ASCII));
      return content + "." + base64Url(signature.sign());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] unsigned(BigInteger value) {
    byte[] bytes = value.toByteArray();
    return bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
  }

  private static String base64Url(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static String json(String value) {
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  private static Map<String, String> form(String raw) {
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
