/*
 * Runs user2 user routes and role bindings in the tenant "default". Users are made through newUser
 * with a given status and then read back, switched on and off, and given new passwords. The
 * password tests take the sent code from ValidateCodeService and encrypt every mobile, code and
 * password value with the configured AES key. The role test binds a fresh rbac2 role, polls the
 * cached roles of the account until it shows, then unbinds it and polls until it is gone.
 */
package com.torvevio.platform.user2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.security.sdk.service.vcode.ValidateCodeService;
import com.torvevio.platform.user2.sdk.config.UserCustomProperties;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/** User2 users /v1/user/users and their roles /v1/user/roleUserMapping in the tenant "default". */
class User2UserJobTest extends User2TestBase {

  /**
   * Reads the code stored for a phone, so the test does not need to receive the SMS.
   */
  @Autowired
  private ValidateCodeService validateCodeService;
  /**
   * Supplies the AES key that encrypt uses for every protected parameter.
   */
  @Autowired
  private UserCustomProperties userCustomProperties;

  /**
   * Returns the user's data, or null when the answer has none.
   */
  private JSONObject byAccount(String account) throws Exception {
    return call(get("/v1/user/users/findByAccount").param("account", account)).getJSONObject("data");
  }

  @Test
  void createAndFind() throws Exception {
    String phone = newPhone();
    String id = newUser(phone, null).getString("id");
    assertEquals(2, byAccount(phone).getIntValue("useStatus")); // not activated until the first SMS login
    assertEquals(id, call(get("/v1/user/users/findByPhone").param("phone", phone)).getJSONObject("data").getString("id"));
    assertEquals(phone, call(get("/v1/user/users/findDetailsById").param("userId", id)).getJSONObject("data").getString("account"));
    assertEquals(id, call(get("/v1/user/users/findByIds").param("ids", id)).getJSONArray("data").getJSONObject(0).getString("id"));
    // The keyword is the unique phone, so exactly one user can match.
    JSONObject page = call(get("/v1/user/users/findByConditions").param("keyword", phone));
    assertEquals(1, page.getJSONObject("data").getJSONArray("content").size(), page.toJSONString());
    // Only the phone repeats, and the phone is the account.
    JSONObject again = call(post("/v1/user/users").contentType(MediaType.APPLICATION_JSON)
        .content("{\"userName\":\"another\",\"phone\":\"" + phone + "\"}"));
    assertTrue(again.getString("errorMsg").contains("已经被使用"), again.toJSONString());
  }

  @Test
  void disableAndEnable() throws Exception {
    String phone = newPhone();
    newUser(phone, 1);
    // flag "false" stores 0 and flag "true" stores 1, read back through byAccount.
    call(patch("/v1/user/users/updateStatus").param("account", phone).param("flag", "false"));
    assertEquals(0, byAccount(phone).getIntValue("useStatus"));
    call(patch("/v1/user/users/updateStatus").param("account", phone).param("flag", "true"));
    assertEquals(1, byAccount(phone).getIntValue("useStatus"));
    String inactive = newPhone();
    newUser(inactive, null);
    // The user made with a null status (2) cannot be enabled; the text is compared exactly.
    JSONObject refused = call(patch("/v1/user/users/updateStatus").param("account", inactive).param("flag", "true"));
    assertEquals("账户未激活，请先激活账户", refused.getString("errorMsg"));
  }

  /** The code sent to the phone (/v1/nebula/validateCodes) sets a new password; the old one then changes it again. */
  @Test
  void passwordBySmsCode() throws Exception {
    String phone = newPhone();
    String id = newUser(phone, 1).getString("id");
    String key = userCustomProperties.getAes128key();
    call(post("/v1/nebula/validateCodes").param("phoneNumber", phone));
    String code = validateCodeService.findByUserAndSubSystem(phone, "login");
    // "x" plus the code can never equal the code, so this is refused and sets nothing.
    JSONObject wrong = call(patch("/v1/user/users/updatePasswordByValidCode").param("mobile", encrypt(phone, key))
        .param("validCode", encrypt("x" + code, key)).param("newPassword", encrypt("second2", key)));
    assertEquals("验证码不正确，请检查!!", wrong.getString("errorMsg"));
    JSONObject done = call(patch("/v1/user/users/updatePasswordByValidCode").param("mobile", encrypt(phone, key))
        .param("validCode", encrypt(code, key)).param("newPassword", encrypt("second2", key)));
    assertTrue(done.getBooleanValue("success"), done.toJSONString());
    JSONObject changed = call(patch("/v1/user/users/updatePassword").param("userId", id)
        .param("oldPassword", encrypt("second2", key)).param("newPassword", encrypt("third33", key)));
    assertTrue(changed.getBooleanValue("success"), changed.toJSONString());
    JSONObject stale = call(patch("/v1/user/users/updatePassword").param("userId", id)
        .param("oldPassword", encrypt("second2", key)).param("newPassword", encrypt("fourth4", key)));
    assertEquals("原始密码不正确，请检查!!", stale.getString("errorMsg"));
  }

  /**
   * True when any role returned for the account has this roleCode.
   */
  private boolean holds(String account, String roleCode) throws Exception {
    return call(get("/v1/rbac/roles/findByAccount").param("account", account)).getJSONArray("data").stream()
        .anyMatch(role -> roleCode.equals(((JSONObject) role).getString("roleCode")));
  }

  /** The tenant's role-user mappings of enabled users, as findByConditions counts them. */
  private long enabledMappings() throws Exception {
    // totalElements of the page filtered to useStatus 1.
    return call(get("/v1/user/roleUserMapping/findByConditions").param("useStatus", "1")).getJSONObject("data").getLongValue("totalElements");
  }

  /**
   * Roles bound to the user show in rbac2's cached roles of the account (cleared by Redis messages) and in the mappings
   * found by conditions; unbinding the role removes them.
   */
  @Test
  void roleUserMapping() throws Exception {
    String phone = newPhone();
    String id = newUser(phone, 1).getString("id");
    // The phone has 11 characters, so substring(5) keeps its last six: "17012345678" gives
    // "U2ROLE345678".
    String roleCode = "U2ROLE" + phone.substring(5);
    // The role-create answer is not checked.
    call(post("/v1/rbac/roles").contentType(MediaType.APPLICATION_JSON).content("{\"roleCode\":\"" + roleCode + "\",\"roleName\":\"" + roleCode + "\"}"));
    // newUser made sure BASEROLE exists, and the new user holds it.
    assertTrue(holds(phone, "BASEROLE"));
    // The count taken before the bind must rise by exactly one, so no other enabled mapping may
    // change during the test.
    long mappings = enabledMappings();
    JSONObject bound = call(post("/v1/user/roleUserMapping/bindUserRoles").param("userId", id).param("roleCodes", roleCode));
    assertTrue(bound.getBooleanValue("success"), bound.toJSONString());
    // Up to 20 tries 250 ms apart while the cached roles lag behind the bind.
    for (int wait = 0; wait < 20 && !holds(phone, roleCode); wait++) {
      Thread.sleep(250);
    }
    assertTrue(holds(phone, roleCode));
    assertEquals(mappings + 1, enabledMappings());
    // The same user and role again; the error text must contain the expected phrase.
    JSONObject twice = call(post("/v1/user/roleUserMapping/bindUserRoles").param("userId", id).param("roleCodes", roleCode));
    assertTrue(twice.getString("errorMsg").contains("重复绑定"), twice.toJSONString());
    // Only the role code is sent; the loop then waits until the account's cached roles no longer
    // hold it.
    call(post("/v1/user/roleUserMapping/unBindRole").param("roleCode", roleCode));
    for (int wait = 0; wait < 20 && holds(phone, roleCode); wait++) {
      Thread.sleep(250);
    }
    assertTrue(!holds(phone, roleCode));
  }
}
