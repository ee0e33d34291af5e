/*
 * Drives the whole OAuth2 authorization-code sign-in against a separate issuer process on port
 * 18084, which StandIn starts once before all tests and stops after them. Each test keeps one
 * MockHttpSession across its MockMvc calls, so the authorization request saved at the redirect is
 * still there when the callback arrives. authorizeUrl follows the two redirects from the principal
 * endpoint to the issuer's authorize URL. signInMapsTheLocalUser then posts credentials to the
 * issuer over real HTTP and feeds the returned callback back into MockMvc, while
 * callbackWithAnotherStateIsRefused sends a callback whose state was never issued.
 */
package com.torvevio.platform.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSON;
import com.torvevio.platform.OktaSecurityApplication;
import com.torvevio.platform.user.common.service.user.UserService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/** Okta login, started alone against the OAuth2 / OIDC issuer stand-in in stubs/okta. */
@SpringBootTest(classes = OktaSecurityApplication.class)
@ActiveProfiles("security-okta")
@AutoConfigureMockMvc
class OktaSecurityJobTest {

  private static final String PRINCIPAL = "/v1/nebula/users/findByPrincipal";
  /**
   * Null when port 18084 was already served, since StandIn.start then starts nothing; StandIn.stop
   * ignores null.
   */
  private static Process issuer;

  @Autowired
  private MockMvc mockMvc;
  @Autowired
  private UserService userService;

  @BeforeAll
  static void issuer() throws Exception {
    issuer = StandIn.start("stubs/okta/OktaStandIn.java", 18084);
  }

  @AfterAll
  static void stopIssuer() {
    StandIn.stop(issuer);
  }

  private MockHttpServletResponse perform(String url, MockHttpSession session) throws Exception {
    // A URI is passed rather than a template string, so no URI-template expansion happens and the
    // callback's query reaches the filter chain as given.
    return mockMvc.perform(get(URI.create(url)).session(session)).andReturn().getResponse();
  }

  /** Up to the issuer's sign-in: the authorize URL the application sends the browser to. */
  private String authorizeUrl(MockHttpSession session) throws Exception {
    // Unauthenticated, the principal endpoint redirects to the start of the okta authorization.
    String start = perform(PRINCIPAL, session).getRedirectedUrl();
    assertTrue(start.endsWith("/oauth2/authorization/okta"), start);
    // This second redirect is the one that stores the authorization request, with its state, in
    // the session.
    String authorize = perform("/oauth2/authorization/okta", session).getRedirectedUrl();
    assertTrue(authorize.startsWith("http://127.0.0.1:18084/oauth2/default/v1/authorize?"), authorize);
    return authorize;
  }

  @Test
  void signInMapsTheLocalUser() throws Exception {
    String account = "oktauser";
    MockHttpSession session = new MockHttpSession();
    String authorize = authorizeUrl(session);
    // The authorize query is reused unchanged as the form body, with the credentials appended, so
    // the issuer gets back the same state it must echo to the callback.
    String form = authorize.substring(authorize.indexOf('?') + 1) + "&username=" + account + "&password=secret";
    HttpResponse<String> signedIn = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18084/oauth2/default/v1/authorize"))
        .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
        HttpResponse.BodyHandlers.ofString());
    // HttpClient's default redirect policy follows none, so the Location header still holds the
    // callback URL to the application.
    String callback = signedIn.headers().firstValue("Location").get();
    assertTrue(callback.startsWith("http://localhost/login/oauth2/code/okta?code="), callback);
    // code for tokens, the id token checked against the issuer's keys, the user info read and mapped
    String resumed = perform(callback.replace("http://localhost", ""), session).getRedirectedUrl();
    // After the code exchange the saved original request is replayed, which sends the browser back
    // to the principal endpoint.
    assertTrue(resumed.endsWith(PRINCIPAL), resumed);
    String body = perform(PRINCIPAL, session).getContentAsString(StandardCharsets.UTF_8);
    assertEquals(account, JSON.parseObject(body).getJSONObject("data").getString("account"));
    // The signed-in account also exists in the local user store, found by its account name.
    assertEquals(account, userService.findByAccount(account).getUserName());
  }

  @Test
  void callbackWithAnotherStateIsRefused() throws Exception {
    MockHttpSession session = new MockHttpSession();
    authorizeUrl(session);
    // The state differs from the one saved in the session, so the login fails and the client is
    // sent to the error page.
    String failed = perform("/login/oauth2/code/okta?code=any&state=not-the-issued-one", session).getRedirectedUrl();
    assertEquals("/login?error", failed);
    // Nothing was authenticated, so the principal endpoint starts a new authorization.
    assertTrue(perform(PRINCIPAL, session).getRedirectedUrl().endsWith("/oauth2/authorization/okta"));
  }
}
