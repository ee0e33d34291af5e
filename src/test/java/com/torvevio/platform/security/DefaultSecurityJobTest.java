/*
 * Boots DefaultSecurityApplication under the security-default profile and checks v1 form login in
 * its numbered types, URL permissions taken from competences, logout and the scheduler's scan at
 * start. Before each test, data makes sure the role, the user and both menus exist and rebinds
 * them, so every test starts from the same grants whatever the order or number of runs. login
 * posts name and value pairs into a given MockHttpSession, and that session is reused for later
 * calls. The tests read responseCode: E0 on success, E501 for a failed login, E601 with no login,
 * E602 for a refused URL.
 */
package com.torvevio.platform.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.DefaultSecurityApplication;
import com.torvevio.platform.core.configuration.SchedulerConfig;
import com.torvevio.platform.core.entity.DynamicTaskSchedulerEntity;
import com.torvevio.platform.core.repository.DynamicTaskSchedulerRepository;
import com.torvevio.platform.rbac.server.service.CompetenceService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.service.RoleUserMappingService;
import com.torvevio.platform.rbac.server.service.ccode.CheckCodeService;
import com.torvevio.platform.rbac.server.vo.CompetenceVo;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.security.sdk.service.vcode.ValidateCodeService;
import com.torvevio.platform.security.sdk.service.vcode.ValidateCodeType;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The default v1 security, started alone: form login in its types, URL permissions from competences, logout. */
@SpringBootTest(classes = DefaultSecurityApplication.class)
@ActiveProfiles("security-default")
@AutoConfigureMockMvc
class DefaultSecurityJobTest {

  private static final String ACCOUNT = "secv1user";
  /**
   * Used for phone logins of types 4, 5 and 6, and stored on the user only when it is first
   * created.
   */
  private static final String PHONE = "13900000031";
  private static final String PASSWORD = "secret31";
  private static final String ALLOWED = "/v1/nebula/users/findByPrincipal";
  private static final String REFUSED = "/v1/nebula/roles/findByStatus";

  @Autowired
  private MockMvc mockMvc;
  @Autowired
  private UserService userService;
  @Autowired
  private RoleService roleService;
  @Autowired
  private RoleUserMappingService roleUserMappingService;
  @Autowired
  private CompetenceService competenceService;
  @Autowired
  private CheckCodeService checkCodeService;
  @Autowired
  private ValidateCodeService validateCodeService;
  @Autowired
  private DynamicTaskSchedulerRepository dynamicTaskSchedulerRepository;
  @Autowired
  private SchedulerConfig schedulerConfig;

  /** A user with one role, the role bound to one menu (ALLOWED); REFUSED is a menu of no role of hers. */
  @BeforeEach
  void data() {
    // The role is looked up by code and created only when missing; reassigning it from create
    // supplies the id needed at 564.
    RoleVo role = roleService.findByCode("SECV1");
    if (role == null) {
      role = new RoleVo();
      role.setRoleCode("SECV1");
      role.setRoleName("SECV1");
      role = roleService.create(role);
    }
    if (userService.findByAccount(ACCOUNT) == null) {
      UserVo user = new UserVo();
      user.setAccount(ACCOUNT);
      user.setUserName("v1 security user");
      user.setPhone(PHONE);
      user.setPassword(PASSWORD);
      userService.create(user);
    }
    // Rebinding the account to SECV1 on every run keeps its roles the same even when the user
    // already existed.
    roleUserMappingService.reBindUserRoles(ACCOUNT, new String[] {"SECV1"});
    competenceService.bindCompetence(role.getId(), new String[] {menu("SECV1_ALLOWED", ALLOWED).getId()});
    // Creating this menu without binding it makes REFUSED a registered menu that no role of the
    // user holds.
    menu("SECV1_REFUSED", REFUSED);
  }

  /**
   * Returns an existing competence with this resource and code before creating one, so repeated
   * runs do not hit the server's duplicate-code refusal.
   */
  private CompetenceVo menu(String code, String resource) {
    for (CompetenceVo competence : competenceService.findByResource(resource, 1)) {
      if (code.equals(competence.getCode())) {
        return competence;
      }
    }
    CompetenceVo competence = new CompetenceVo();
    competence.setCode(code);
    competence.setComment(code);
    competence.setResource(resource);
    competence.setMethods("GET");
    competence.setViewItem(1);
    return competenceService.create(competence);
  }

  /**
   * The body is parsed as JSON whatever the status, so refusals such as E601 and E602 must also
   * come back as JSON.
   */
  private JSONObject call(MockHttpServletRequestBuilder request, MockHttpSession session) throws Exception {
    String body = mockMvc.perform(request.session(session)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    return JSON.parseObject(body);
  }

  /**
   * Reads params as name and value pairs: ("type","1","username","u") sends type=1 and username=u.
   * An odd count throws on the last index.
   */
  private JSONObject login(MockHttpSession session, String... params) throws Exception {
    MockHttpServletRequestBuilder request = post("/v1/rbac/login");
    for (int index = 0; index < params.length; index += 2) {
      request.param(params[index], params[index + 1]);
    }
    return call(request, session);
  }

  /** Its start's scan of @DynamicTaskService methods leaves the program's scanned tasks (application platform) alone. */
  @Test
  void startKeepsTheProgramsScannedTasks() throws Exception {
    // A task under the platform application name with invokeType 2, saved before the scan is run
    // again at 605.
    DynamicTaskSchedulerEntity task = new DynamicTaskSchedulerEntity();
    task.setTaskCode("platform.Scanned.pull" + System.nanoTime());
    task.setTaskDesc("a scanned task of the program");
    task.setInvokeType(2);
    task.setApplicationName("platform");
    task = dynamicTaskSchedulerRepository.save(task);
    schedulerConfig.run();
    assertTrue(dynamicTaskSchedulerRepository.findById(task.getId()).isPresent());
    // The row is deleted only when the assertion passes, so a failure leaves it in the repository.
    dynamicTaskSchedulerRepository.delete(task);
  }

  @Test
  void accountAndPassword() throws Exception {
    JSONObject wrong = login(new MockHttpSession(), "type", "1", "username", ACCOUNT, "password", "not-" + PASSWORD);
    assertEquals("E501", wrong.getString("responseCode"));
    // With no type parameter the login still succeeds with username and password, the same as type
    // 1.
    JSONObject done = login(new MockHttpSession(), "username", ACCOUNT, "password", PASSWORD);
    assertEquals("E0", done.getString("responseCode"));
    assertEquals(ACCOUNT, done.getJSONObject("data").getString("account"));
    // A second login is made through mockMvc directly, because call returns only the parsed body
    // and not the cookies.
    MockHttpServletResponse response = mockMvc.perform(post("/v1/rbac/login").param("username", ACCOUNT).param("password", PASSWORD)
        .session(new MockHttpSession())).andReturn().getResponse();
    assertTrue(response.getCookie("JSESSIONID").isHttpOnly());
  }

  @Test
  void accountPasswordAndImageCode() throws Exception {
    MockHttpSession session = new MockHttpSession();
    // The image code is stored under the session id and read back from validateCodeService under
    // the loginCheck subsystem.
    checkCodeService.generate(session.getId(), 4, 150, 50);
    String code = validateCodeService.findByUserAndSubSystem(session.getId(), "loginCheck");
    JSONObject wrong = login(session, "type", "2", "username", ACCOUNT, "password", PASSWORD, "checkCode", "00");
    assertEquals("E501", wrong.getString("responseCode"));
    JSONObject done = login(session, "type", "2", "username", ACCOUNT, "password", PASSWORD, "checkCode", code);
    assertEquals(ACCOUNT, done.getJSONObject("data").getString("account"));
  }

  @Test
  void phoneAndSmsCode() throws Exception {
    MockHttpSession session = new MockHttpSession();
    String code = validateCodeService.generate(session.getId(), "login", 6, ValidateCodeType.NUMERICAL, 300000);
    // The code is numerical, so prefixing x always makes it wrong.
    JSONObject wrong = login(session, "type", "5", "phone", PHONE, "smsVerificationCode", "x" + code);
    assertEquals("E501", wrong.getString("responseCode"));
    JSONObject done = login(session, "type", "5", "phone", PHONE, "smsVerificationCode", code);
    assertEquals(ACCOUNT, done.getJSONObject("data").getString("account"));
  }

  /** With SMS and image codes, a wrong image check code is refused as such before the SMS code is examined. */
  @Test
  void imageCodeBeforeSmsCode() throws Exception {
    MockHttpSession session = new MockHttpSession();
    String sms = validateCodeService.generate(session.getId(), "login", 6, ValidateCodeType.NUMERICAL, 300000);
    checkCodeService.generate(session.getId(), 4, 150, 50);
    String code = validateCodeService.findByUserAndSubSystem(session.getId(), "loginCheck");
    // Both codes are wrong, and the message must name the image check code, which shows that it is
    // checked first for account type 3 and phone type 6.
    JSONObject byAccount = login(session, "type", "3", "username", ACCOUNT, "smsVerificationCode", "x" + sms, "checkCode", "x" + code);
    assertTrue(byAccount.getString("errorMsg").contains("图形校验码"), byAccount.toJSONString());
    JSONObject byPhone = login(session, "type", "6", "phone", PHONE, "smsVerificationCode", "x" + sms, "checkCode", "x" + code);
    assertTrue(byPhone.getString("errorMsg").contains("图形校验码"), byPhone.toJSONString());
    // The same session still logs in with both correct codes after the two refused attempts.
    JSONObject done = login(session, "type", "6", "phone", PHONE, "smsVerificationCode", sms, "checkCode", code);
    assertEquals(ACCOUNT, done.getJSONObject("data").getString("account"));
  }

  @Test
  void phoneAndPassword() throws Exception {
    // An unknown phone with the right password is refused with E501.
    JSONObject unknown = login(new MockHttpSession(), "type", "4", "phone", "10000000000", "password", PASSWORD);
    assertEquals("E501", unknown.getString("responseCode"));
    JSONObject done = login(new MockHttpSession(), "type", "4", "phone", PHONE, "password", PASSWORD);
    assertEquals(ACCOUNT, done.getJSONObject("data").getString("account"));
  }

  @Test
  void urlAllowedOrRefusedByCompetences() throws Exception {
    assertEquals("E601", call(get(ALLOWED), new MockHttpSession()).getString("responseCode"));
    MockHttpSession session = new MockHttpSession();
    login(session, "username", ACCOUNT, "password", PASSWORD);
    JSONObject allowed = call(get(ALLOWED), session);
    assertEquals(ACCOUNT, allowed.getJSONObject("data").getString("account"));
    // The status param is sent so that the request reaches the permission check and is refused
    // with E602.
    JSONObject refused = call(get(REFUSED).param("status", "1"), session);
    assertEquals("E602", refused.getString("responseCode"));
  }

  @Test
  void logout() throws Exception {
    MockHttpSession session = new MockHttpSession();
    login(session, "username", ACCOUNT, "password", PASSWORD);
    assertEquals(200, mockMvc.perform(post("/v1/rbac/logout").session(session)).andReturn().getResponse().getStatus());
    // The same session is unauthenticated after logout.
    assertEquals("E601", call(get(ALLOWED), session).getString("responseCode"));
  }
}
