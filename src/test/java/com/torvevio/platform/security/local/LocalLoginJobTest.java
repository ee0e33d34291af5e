/*
 * Sends real requests to /v1/rbac/login and to protected URLs through MockMvc, using mockMvc,
 * call, newUser, newPhone and the header and password constants inherited from User2TestBase. Each
 * test creates a new user on a new phone. login encrypts every parameter value with the configured
 * AES key before posting. Image check codes are read back from ValidateCodeService under the
 * session id, and SMS codes are scraped from captured stdout. A MockHttpSession carries the
 * session between calls. protectedUrlAndLogout also creates a role, binds it to a competence and a
 * user, and polls until the caches refreshed over Redis let the call through.
 */
package com.torvevio.platform.security.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.util.tenant.TenantContextHolder;
import com.torvevio.platform.rbac2.server.starter.service.CompetenceService;
import com.torvevio.platform.security.local.notifier.TenantRequestEventListenerForSecurity;
import com.torvevio.platform.security.sdk.config.SimpleSecurityProperties;
import com.torvevio.platform.security.sdk.service.vcode.ValidateCodeService;
import com.torvevio.platform.user2.User2TestBase;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * The security local login chain with the six strategies user2 supplies, the lock after three failures, logout and
 * URL permissions from rbac2's competences: real requests through the filter chain (no mock user),
 * with only the gateway headers AppFilter needs. SMS codes are sent through /v1/nebula/validateCodes
 * and read from the log, where the SMS stand-in writes each message.
 */
@ExtendWith(OutputCaptureExtension.class)
class LocalLoginJobTest extends User2TestBase {

  private static final String PROTECTED = "/v1/user/users/findByAccount";

  /**
   * The AES key that login encrypts with, read from security.aes128.key.
   */
  @Value("${security.aes128.key:CHANGE_ME_16_KEY}")
  private String key;
  @Autowired
  private ValidateCodeService validateCodeService;
  @Autowired
  private CompetenceService competenceService;

  private MockHttpServletResponse send(MockHttpServletRequestBuilder request, MockHttpSession session) throws Exception {
    // Every call carries the tenant and domain_source headers and the given session, so whatever a
    // login stores in that session is seen by later calls that pass the same object.
    return mockMvc.perform(request.header("tenant", TENANT_HEADER).header("domain_source", DOMAIN_HEADER).session(session)).andReturn().getResponse();
  }

  /** Posts the login form; every value but type is sent AES-encrypted, as the strategies expect. */
  private MockHttpServletResponse login(MockHttpSession session, int type, String... params) throws Exception {
    MockHttpServletRequestBuilder request = post("/v1/rbac/login").param("type", String.valueOf(type));
    // params is read as name/value pairs: ("account", p, "password", w) sends account=encrypt(p)
    // and password=encrypt(w). An odd count fails with an index error on the last name.
    for (int index = 0; index < params.length; index += 2) {
      request.param(params[index], encrypt(params[index + 1], key));
    }
    return send(request, session);
  }

  private static JSONObject json(MockHttpServletResponse response) throws Exception {
    return JSON.parseObject(response.getContentAsString(StandardCharsets.UTF_8));
  }

  private static void signedIn(MockHttpServletResponse response, String account) throws Exception {
    // The response body is the assertion message, so a failure shows the server's reply.
    assertEquals(200, response.getStatus(), response.getContentAsString(StandardCharsets.UTF_8));
    assertEquals(account, json(response).getJSONObject("data").getString("account"));
  }

  private static void refused(MockHttpServletResponse response) throws Exception {
    assertEquals(401, response.getStatus(), response.getContentAsString(StandardCharsets.UTF_8));
  }

  /** An image check code made for the session through /v1/nebula/checkCodes. */
  private String checkCode(MockHttpSession session) throws Exception {
    send(post("/v1/nebula/checkCodes"), session);
    // The code is stored under the session id and the subsystem loginCheck, which is why a login
    // that uses the check code must reuse the same session.
    return validateCodeService.findByUserAndSubSystem(session.getId(), "loginCheck");
  }

  /** An SMS code sent to the phone through /v1/nebula/validateCodes, as the SMS stand-in logged it. */
  private String smsCode(String phone, CapturedOutput output) throws Exception {
    // The send uses a throwaway session, so only the phone number ties the code to the later
    // login.
    JSONObject sent = json(send(post("/v1/nebula/validateCodes").param("phoneNumber", phone), new MockHttpSession()));
    assertTrue(sent.getBooleanValue("success"), sent.toJSONString());
    // Takes the first six-digit run after the phone's prefix, skipping non-digit text in between:
    // "SMS to 100: code 123456" gives 123456. Each test's phone is new, so messages to other
    // phones cannot match.
    Matcher logged = Pattern.compile("SMS to " + phone + ": \\D*(\\d{6})").matcher(output.getOut());
    assertTrue(logged.find(), "no SMS logged to " + phone);
    return logged.group(1);
  }

  @Test
  void accountAndPassword() throws Exception {
    String phone = newPhone();
    newUser(phone, 1);
    // Type 1 is account plus password. One wrong password stays under the three failures that
    // lock, so the correct password below still signs in.
    refused(login(new MockHttpSession(), 1, "account", phone, "password", "not" + FIRST_PASSWORD));
    MockHttpServletResponse done = login(new MockHttpSession(), 1, "account", phone, "password", FIRST_PASSWORD);
    signedIn(done, phone);
    // BASEROLE comes with the new user; no role is bound in this test.
    assertTrue(json(done).getJSONObject("data").getJSONArray("roles").contains("BASEROLE"));
    assertTrue(done.getCookie("JSESSIONID").isHttpOnly());
  }

  @Test
  void accountPasswordAndCheckCode() throws Exception {
    String phone = newPhone();
    newUser(phone, 1);
    MockHttpSession session = new MockHttpSession();
    String code = checkCode(session);
    // Type 2 adds the image check code. A wrong code is refused even with the right password.
    refused(login(session, 2, "account", phone, "password", FIRST_PASSWORD, "checkCode", code + "x"));
    // The check code survives the refused attempt in the same session and is accepted here.
    signedIn(login(session, 2, "account", phone, "password", FIRST_PASSWORD, "checkCode", code), phone);
  }

  @Test
  void accountAndCodes(CapturedOutput output) throws Exception {
    String phone = newPhone();
    newUser(phone, 1);
    MockHttpSession session = new MockHttpSession();
    String sms = smsCode(phone, output);
    String code = checkCode(session);
    // Type 3 is account, SMS code and check code. A leading 0 makes a seven-digit SMS code that
    // cannot match.
    refused(login(session, 3, "account", phone, "smsVerificationCode", "0" + sms, "checkCode", code));
    // The same SMS code is still accepted after the refused attempt.
    signedIn(login(session, 3, "account", phone, "smsVerificationCode", sms, "checkCode", code), phone);
  }

  @Test
  void phoneAndPassword() throws Exception {
    String phone = newPhone();
    newUser(phone, 1);
    // Type 4 looks the user up by phone; a freshly generated phone has no user, so it is refused.
    refused(login(new MockHttpSession(), 4, "phone", newPhone(), "password", FIRST_PASSWORD));
    signedIn(login(new MockHttpSession(), 4, "phone", phone, "password", FIRST_PASSWORD), phone);
  }

  /** The first SMS login activates the user. */
  @Test
  void phoneAndSmsCodeActivates(CapturedOutput output) throws Exception {
    String phone = newPhone();
    // Created with null instead of 1, which leaves the user inactive, as the next assertion
    // checks.
    newUser(phone, null);
    assertEquals(false, call(get("/v1/user/users/validActive").param("tenantCode", "default").param("phone", phone)).getBoolean("data"));
    String sms = smsCode(phone, output);
    // Type 5 for an inactive user is refused while no password is given.
    refused(login(new MockHttpSession(), 5, "phone", phone, "smsVerificationCode", sms));
    // With a password added, the same SMS code signs in, activates the user and sets newpass1,
    // which the type-4 login below then uses.
    signedIn(login(new MockHttpSession(), 5, "phone", phone, "smsVerificationCode", sms, "password", "newpass1"), phone);
    assertEquals(true, call(get("/v1/user/users/validActive").param("tenantCode", "default").param("phone", phone)).getBoolean("data"));
    signedIn(login(new MockHttpSession(), 4, "phone", phone, "password", "newpass1"), phone);
  }

  @Test
  void phoneAndCodes(CapturedOutput output) throws Exception {
    String phone = newPhone();
    newUser(phone, 1);
    MockHttpSession session = new MockHttpSession();
    String sms = smsCode(phone, output);
    String code = checkCode(session);
    // Type 6 is phone, SMS code and check code; here only the check code is wrong.
    refused(login(session, 6, "phone", phone, "smsVerificationCode", sms, "checkCode", "0" + code));
    signedIn(login(session, 6, "phone", phone, "smsVerificationCode", sms, "checkCode", code), phone);
  }

  @Test
  void lockedAfterThreeFailures() throws Exception {
    String phone = newPhone();
    newUser(phone, 1);
    // Each wrong attempt uses a new session, so the count that locks is kept per account, not per
    // session.
    for (int time = 0; time < 3; time++) {
      refused(login(new MockHttpSession(), 1, "account", phone, "password", "wrong" + time));
    }
    // After three failures even the correct password is refused.
    MockHttpServletResponse locked = login(new MockHttpSession(), 1, "account", phone, "password", FIRST_PASSWORD);
    refused(locked);
    // The refusal carries the lock message rather than the plain wrong-password reply.
    assertTrue(json(locked).getString("errorMsg").contains("密码错误次数过多"), json(locked).toJSONString());
  }

  /**
   * With SMS codes (account and codes, phone and SMS code, phone and codes) the image check code is examined first, and
   * three wrong SMS codes lock the account or phone as three wrong passwords do.
   */
  @Test
  void lockedAfterThreeWrongSmsCodes(CapturedOutput output) throws Exception {
    // Types 3, 5 and 6 are the strategies that take an SMS code; each round gets its own user, so
    // one round's lock cannot affect the next.
    for (int type : new int[] {3, 5, 6}) {
      String phone = newPhone();
      newUser(phone, 1);
      String name = type == 3 ? "account" : "phone";
      MockHttpSession session = new MockHttpSession();
      String sms = smsCode(phone, output);
      String code = checkCode(session);
      // Type 5 has no check code, so only types 3 and 6 test that a wrong check code is reported
      // before the wrong SMS code.
      if (type != 5) {
        MockHttpServletResponse wrongCodes = login(session, type, name, phone, "smsVerificationCode", "0" + sms, "checkCode", "0" + code);
        // Both codes are wrong, but the message names the image check code, which shows it is
        // examined first.
        assertTrue(json(wrongCodes).getString("errorMsg").contains("图形校验码"), json(wrongCodes).toJSONString());
      }
      for (int time = 0; time < 3; time++) {
        // time + sms gives three distinct wrong seven-digit codes: for 123456 they are 0123456,
        // 1123456 and 2123456.
        refused(login(session, type, name, phone, "smsVerificationCode", time + sms, "checkCode", code));
      }
      // Even the right codes are refused once the account or phone is locked.
      MockHttpServletResponse locked = login(session, type, name, phone, "smsVerificationCode", sms, "checkCode", code);
      refused(locked);
      assertTrue(json(locked).getString("errorMsg").contains("密码错误次数过多"), json(locked).toJSONString());
    }
  }

  /**
   * Refused without a session, refused to a user none of whose roles the competence names, allowed once it does, while
   * the pattern route GET /v1/user/users/{userId} stays refused; logout ends it.
   */
  @Test
  void protectedUrlAndLogout() throws Exception {
    String phone = newPhone();
    String userId = newUser(phone, 1).getString("id");
    MockHttpServletRequestBuilder protectedCall = get(PROTECTED).param("account", phone);
    // Without a login the filter chain answers 401.
    assertEquals(401, send(protectedCall, new MockHttpSession()).getStatus());

    MockHttpSession session = new MockHttpSession();
    signedIn(login(session, 1, "account", phone, "password", FIRST_PASSWORD), phone);
    // Signed in, but no role of the user is named by the URL's competence, so the answer is 403.
    assertEquals(403, send(protectedCall, session).getStatus());

    // Made unique per test from the phone's characters after the fifth: a phone 12345678901 gives
    // U2READER678901.
    String roleCode = "U2READER" + phone.substring(5);
    JSONObject role = call(post("/v1/rbac/roles").contentType(MediaType.APPLICATION_JSON)
        .content("{\"roleCode\":\"" + roleCode + "\",\"roleName\":\"" + roleCode + "\"}")).getJSONObject("data");
    // Keeps only the competence whose resource equals PROTECTED exactly; get() throws if there is
    // none.
    String competenceId = call(get("/v1/rbac/competences/findByUrlResource").param("resources", PROTECTED)).getJSONArray("data")
        .toJavaList(JSONObject.class).stream().filter(item -> PROTECTED.equals(item.getString("resource"))).findFirst().get().getString("id");
    TenantContextHolder.setApp("default"); // the app whose competence cache the binding clears, as AppFilter sets it
    try {
      competenceService.bindRole(competenceId, new String[] {role.getString("id")});
    } finally {
      // Clears the thread's tenant context so later calls on this thread do not see the app set
      // above.
      TenantContextHolder.clean();
    }
    // the new role reaches the role cache through a Redis message too
    JSONObject bound = call(post("/v1/user/roleUserMapping/bindUserRoles").param("userId", userId).param("roleCodes", roleCode));
    // Binding fails until the new role has reached the role cache, so it is retried up to 20 times
    // 250 ms apart, about five seconds.
    for (int wait = 0; wait < 20 && !bound.getBooleanValue("success"); wait++) {
      Thread.sleep(250);
      bound = call(post("/v1/user/roleUserMapping/bindUserRoles").param("userId", userId).param("roleCodes", roleCode));
    }
    assertTrue(bound.getBooleanValue("success"), bound.toJSONString());

    // Signs in again in a new session, so the login reads the user's roles after the binding.
    session = new MockHttpSession();
    signedIn(login(session, 1, "account", phone, "password", FIRST_PASSWORD), phone);
    MockHttpServletResponse allowed = send(protectedCall, session);
    // Polled up to 20 times because the competence cache may still answer 403 until it is cleared.
    for (int wait = 0; wait < 20 && allowed.getStatus() != 200; wait++) {
      Thread.sleep(250); // the competence cache is cleared by a Redis message
      allowed = send(protectedCall, session);
    }
    assertEquals(200, allowed.getStatus(), allowed.getContentAsString(StandardCharsets.UTF_8));
    assertEquals(phone, json(allowed).getJSONObject("data").getString("account"));
    // The bound competence covers only PROTECTED, so the pattern route stays forbidden.
    assertEquals(403, send(get("/v1/user/users/" + userId), session).getStatus());

    assertEquals(200, send(post("/v1/rbac/logout"), session).getStatus());
    // After logout the same session is anonymous again: 401, not 403.
    assertEquals(401, send(protectedCall, session).getStatus());
  }

  private static MockHttpServletRequest request(String path) {
    MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
    // MockHttpServletRequest leaves the servlet path empty unless set, so it is set to the same
    // path.
    request.setServletPath(path);
    return request;
  }

  /** An ignored URL skips the tenant and app filters, unless it is listed as still needing them. */
  @Test
  void ignoredUrlsSkipTheTenantAndAppFilters() {
    SimpleSecurityProperties properties = new SimpleSecurityProperties();
    properties.setIgnoreUrls(new String[] {"/open/**"});
    properties.setIgnoreUrlsButFilterTenantCode(new String[] {"/open/tenant"});
    TenantRequestEventListenerForSecurity listener = new TenantRequestEventListenerForSecurity();
    // The properties are put into the private field by reflection, so the listener is tested
    // without a Spring context.
    ReflectionTestUtils.setField(listener, "simpleSecurityProperties", properties);
    assertTrue(listener.shouldNotTenantInfoFilter(request("/open/page")));
    // /open/tenant is ignored but also listed as still needing the tenant filter, so that filter
    // runs.
    assertFalse(listener.shouldNotTenantInfoFilter(request("/open/tenant")));
    // The app filter is still skipped for /open/tenant; only the tenant filter comes back.
    assertTrue(listener.shouldNotAppFilter(request("/open/tenant")));
    // A URL outside the ignore list goes through the app filter.
    assertFalse(listener.shouldNotAppFilter(request("/v1/other")));
  }
}
