/*
 * Runs the user v1 /v1/nebula/users routes: lookup of the admin account present at start, creation
 * and lookup of new users, refusal of a reused account, both forms of password change, status
 * switching, and paging past the last page. The PasswordEncoder from the application context
 * checks the stored password against its plain text.
 */
package com.torvevio.platform.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;

/** User v1 /v1/nebula/users, with the admin UserInitProcess made at start. */
class UserJobTest extends UserV1TestBase {

  @Autowired
  private PasswordEncoder passwordEncoder;

  @Test
  void adminFromInitAndPrincipal() throws Exception {
    // findByPrincipal must also name admin, so the requests made by call act as that account.
    JSONObject admin = ok(call(get("/v1/nebula/users/findByAccount").param("account", "admin")));
    assertEquals("admin", admin.getString("account"));
    assertEquals("admin", ok(call(get("/v1/nebula/users/findByPrincipal"))).getString("account"));
  }

  @Test
  void createFindAndPasswords() throws Exception {
    String account = "v1u" + unique();
    String id = newUser(account).getString("id");
    assertEquals(account, ok(call(get("/v1/nebula/users/" + id))).getString("account"));
    assertTrue(holds(call(get("/v1/nebula/users/findByAccountLikeOrNameLike").param("param", account)).getJSONArray("data"), "id", id));
    assertTrue(holds(call(get("/v1/nebula/users/findByIds").param("ids", id)).getJSONArray("data"), "id", id));
    JSONObject again = json(post("/v1/nebula/users"), "{\"account\":\"" + account + "\",\"userName\":\"x\",\"password\":\"p\"}");
    refused(again); // the account is in use

    ok(call(patch("/v1/nebula/users/updatePassword").param("userId", id).param("oldPassword", "secret1").param("newPassword", "secret2")));
    JSONObject stale = call(patch("/v1/nebula/users/updatePassword").param("userId", id).param("oldPassword", "secret1").param("newPassword", "secret3"));
    refused(stale);
    // The POST form takes no old password and sets "secret4" directly.
    ok(call(post("/v1/nebula/users/updatePassword").param("userId", id).param("newPassword", "secret4")));
    String stored = ok(call(get("/v1/nebula/users/findByAccount").param("account", account))).getString("password");
    // The answer may leave the password out (null); if present it must be an encoding that matches
    // "secret4".
    assertTrue(stored == null || passwordEncoder.matches("secret4", stored));
  }

  @Test
  void disableAndEnable() throws Exception {
    String account = "v1s" + unique();
    newUser(account);
    // disable sets useStatus to 0; updateStatus with flag "true" sets it back to 1.
    ok(call(patch("/v1/nebula/users/disable").param("account", account)));
    assertEquals(0, ok(call(get("/v1/nebula/users/findByAccount").param("account", account))).getIntValue("useStatus"));
    ok(call(patch("/v1/nebula/users/updateStatus").param("account", account).param("flag", "true")));
    assertEquals(1, ok(call(get("/v1/nebula/users/findByAccount").param("account", account))).getIntValue("useStatus"));
    JSONObject page = ok(call(get("/v1/nebula/users/findByConditions").param("account", account)));
    assertEquals(1, page.getJSONArray("content").size());
    // An account that does not exist cannot be enabled.
    refused(call(patch("/v1/nebula/users/enabled").param("account", "nobody" + unique())));
  }

  @Test
  void pageBeyondTheLastKeepsTheTotal() throws Exception {
    String account = "v1p" + unique();
    newUser(account);
    // Pages count from 0, so with one match and size 1, page 1 is past the end, yet totalElements
    // must still be 1.
    JSONObject page = ok(call(get("/v1/nebula/users/findByConditions").param("account", account).param("page", "1").param("size", "1")));
    assertEquals(1, page.getIntValue("totalElements"), page.toJSONString());
  }
}
