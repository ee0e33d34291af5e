/*
 * Boots CasSecurityApplication under the security-cas profile with MockMvc, and keeps a local CAS
 * server process running for the whole class. signInThroughCas walks the full exchange: an
 * unauthenticated request is redirected to the CAS login, the test posts credentials straight to
 * the CAS server with the JDK HttpClient, then replays the returned ticket URL through MockMvc.
 * The same MockHttpSession carries the signed-in state from that replay to the later requests.
 */
package com.torvevio.platform.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSON;
import com.torvevio.platform.CasSecurityApplication;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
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
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/** CAS sign-on, started alone against the CAS stand-in in stubs/cas. */
@SpringBootTest(classes = CasSecurityApplication.class)
@ActiveProfiles("security-cas")
@AutoConfigureMockMvc
class CasSecurityJobTest {

  private static final String ACCOUNT = "casuser";
  private static final String PRINCIPAL = "/v1/nebula/users/findByPrincipal";
  private static final String CAS = "http://127.0.0.1:18085/cas";
  private static Process casServer;

  @Autowired
  private MockMvc mockMvc;
  @Autowired
  private UserService userService;

  @BeforeAll
  static void casServer() throws Exception {
    // Launches stubs/cas/CasStandIn.java as a separate process on port 18085, the port in CAS.
    casServer = StandIn.start("stubs/cas/CasStandIn.java", 18085);
  }

  @AfterAll
  static void stopCasServer() {
    StandIn.stop(casServer);
  }

  /**
   * URI.create keeps the whole path and query, and the raw response is returned so that tests can
   * read redirects and status codes.
   */
  private MockHttpServletResponse perform(String url, MockHttpSession session) throws Exception {
    return mockMvc.perform(get(URI.create(url)).session(session)).andReturn().getResponse();
  }

  @Test
  void signInThroughCas() throws Exception {
    // The user is created only when missing, so reruns on the same database reuse it; the password
    // is never sent to the application, because CAS checks the credentials.
    if (userService.findByAccount(ACCOUNT) == null) {
      UserVo user = new UserVo();
      user.setAccount(ACCOUNT);
      user.setUserName("cas user");
      user.setPassword("unused-" + System.nanoTime());
      userService.create(user);
    }
    MockHttpSession session = new MockHttpSession();
    // unauthenticated: redirected to the CAS login page
    String casLogin = perform(PRINCIPAL, session).getRedirectedUrl();
    assertTrue(casLogin.startsWith(CAS + "/login?service="), casLogin);
    // Adding 8 skips the characters of "service=", and decoding turns escapes such as %2F back
    // into the plain URL that CAS must echo back.
    String service = URLDecoder.decode(casLogin.substring(casLogin.indexOf("service=") + 8), StandardCharsets.UTF_8);
    // signing in at CAS sends the browser back with a service ticket
    String form = "username=" + ACCOUNT + "&password=secret&service=" + URLEncoder.encode(service, StandardCharsets.UTF_8);
    // This request goes to the CAS server outside MockMvc, and the default HttpClient does not
    // follow redirects, so the Location header can be read at 452.
    HttpResponse<String> signedIn = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(CAS + "/login"))
        .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
        HttpResponse.BodyHandlers.ofString());
    String back = signedIn.headers().firstValue("Location").get();
    assertTrue(back.startsWith(service + "?ticket=ST-"), back);
    // the ticket is validated and the local user loaded; the saved request is resumed
    String resumed = perform(back.replace("http://127.0.0.1:18082", ""), session).getRedirectedUrl();
    assertTrue(resumed.endsWith(PRINCIPAL), resumed);
    String body = perform(PRINCIPAL, session).getContentAsString(StandardCharsets.UTF_8);
    assertEquals(ACCOUNT, JSON.parseObject(body).getJSONObject("data").getString("account"));
  }

  /** The CAS server is not on the tcc coordinator's REST port, so the two starts run side by side. */
  @Test
  void casServerIsNotOnTheTccServersPort() throws Exception {
    // Reads server.port from tcc-server.properties on the class path.
    String tccPort = PropertiesLoaderUtils.loadAllProperties("tcc-server.properties").getProperty("server.port");
    String casLogin = perform(PRINCIPAL, new MockHttpSession()).getRedirectedUrl();
    assertFalse(casLogin.startsWith("http://127.0.0.1:" + tccPort + "/"), casLogin);
  }

  @Test
  void unknownTicketIsRefused() throws Exception {
    MockHttpSession session = new MockHttpSession();
    // A ticket CAS never issued gets 401 and leaves the session unauthenticated, so the next
    // request is redirected to the CAS login again.
    assertEquals(401, perform("/login/cas?ticket=ST-not-issued", session).getStatus());
    assertTrue(perform(PRINCIPAL, session).getRedirectedUrl().startsWith(CAS + "/login"));
  }
}
