/*
 * Checks the rbac2 role and competence routes with the inherited request helpers. The role test
 * creates a role, waits until the cached code lookup shows it, searches, disables and enables it,
 * expects a duplicate code to be refused with its message, and waits for the cached lookup to drop
 * the role after deletion. The competence test creates a menu competence and a button through the
 * nebula routes, binds the menu to a new role through CompetenceService, and waits for the role
 * tree and the tenant's root tree to show it. Cached lookups are polled through eventually; direct
 * lookups are checked once.
 */
package com.torvevio.platform.rbac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.util.tenant.TenantContextHolder;
import com.torvevio.platform.rbac2.server.starter.service.CompetenceService;
import com.torvevio.platform.user.UserV1TestBase;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Rbac2 /v1/rbac/roles (CRUD, status, cached lookups) and /v1/rbac/competences (cached trees) in the tenant "default". */
class Rbac2JobTest extends UserV1TestBase {

  @Autowired
  private CompetenceService competenceService;

  /**
   * Posts the role code and a name built from it; the returned object supplies the id and roleCode
   * the tests use later.
   */
  private JSONObject role(String code) throws Exception {
    return ok(json(post("/v1/rbac/roles"), "{\"roleCode\":\"" + code + "\",\"roleName\":\"r2 " + code + "\"}"));
  }

  /** Waits for a cached answer to show (or drop) the value: caches are cleared by Redis messages. */
  private boolean eventually(MockHttpServletRequestBuilder query, String field, String value, boolean present) throws Exception {
    // Polls at most 20 times, 250 ms apart, about five seconds in all, and returns false if the
    // answer never matches.
    for (int wait = 0; wait < 20; wait++) {
      // When present is false this succeeds as soon as the value is gone from the answer.
      if (holds(call(query).getJSONArray("data"), field, value) == present) {
        return true;
      }
      Thread.sleep(250);
    }
    return false;
  }

  @Test
  void roles() throws Exception {
    String code = "R2" + unique();
    JSONObject role = role(code);
    assertTrue(eventually(get("/v1/rbac/roles/findByRoleCodes").param("roleCodes", code), "id", role.getString("id"), true));
    assertEquals(1, ok(call(get("/v1/rbac/roles/findByConditions").param("roleCode", code))).getJSONArray("content").size());
    ok(json(post("/v1/rbac/roles/disable"), "[\"" + role.getString("id") + "\"]"));
    // findByCodes is read once without polling and must already show tstatus 0 after disable.
    assertEquals(0, call(get("/v1/rbac/roles/findByCodes").param("roleCodes", code)).getJSONArray("data").getJSONObject(0).getIntValue("tstatus"));
    ok(json(post("/v1/rbac/roles/enable"), "[\"" + role.getString("id") + "\"]"));
    // Creating a second role with the same code must fail with this exact error message, which
    // contains the code.
    assertEquals("角色编码[" + code + "]已经存在，请检查", json(post("/v1/rbac/roles"), "{\"roleCode\":\"" + code + "\",\"roleName\":\"other\"}").getString("errorMsg"));
    ok(call(post("/v1/rbac/roles/deleteByIds").param("roleIds", role.getString("id"))));
    assertTrue(eventually(get("/v1/rbac/roles/findByRoleCodes").param("roleCodes", code), "id", role.getString("id"), false));
  }

  /**
   * A menu bound to a role shows in the role's trees, also in the tenant's tree loaded before it; its button made through
   * rbac v1 finds it; an unknown role sees none of it.
   */
  @Test
  void competenceTrees() throws Exception {
    String code = "R2M" + unique();
    // The answer is ignored; the call loads the tenant's root tree before the menu exists.
    call(get("/v1/rbac/competences/findByViewItemAndStatusAndNullParent").param("viewItem", "true").param("status", "1"));
    JSONObject menu = ok(json(post("/v1/nebula/competences"), "{\"code\":\"" + code + "\",\"comment\":\"menu " + code
        + "\",\"resource\":\"/menu/" + code + "\",\"methods\":\"GET\",\"viewItem\":1,\"tstatus\":1}"));
    String button = "R2B" + unique();
    // The button is tied to the menu by the menu's competence id.
    ok(json(post("/v1/nebula/buttons"), "{\"code\":\"" + button + "\",\"name\":\"b\",\"competence\":{\"id\":\"" + menu.getString("id") + "\"}}"));
    JSONObject role = role("R2C" + unique());
    // bindRole is called directly rather than over HTTP, so the app is set by hand; clean in
    // finally keeps it from staying on this thread.
    TenantContextHolder.setApp("default"); // the app whose competence cache the binding clears, as AppFilter sets it
    try {
      competenceService.bindRole(menu.getString("id"), new String[] {role.getString("id")});
    } finally {
      TenantContextHolder.clean();
    }
    assertTrue(eventually(get("/v1/rbac/competences/findByRoleCodesAndStatus").param("viewItem", "true")
        .param("roleCodes", role.getString("roleCode")).param("status", "1"), "code", code, true));
    assertTrue(eventually(get("/v1/rbac/competences/findByViewItemAndStatusAndNullParent").param("viewItem", "true").param("status", "1"), "code", code, true));
    // The button lookup is checked once, without polling.
    assertTrue(holds(call(get("/v1/rbac/competences/findByButtonCode").param("buttonCode", button)).getJSONArray("data"), "code", code));
    // An unknown role code must not see the menu; the answer is printed if the check fails.
    JSONArray none = call(get("/v1/rbac/competences/findByRoleCodesAndStatus").param("viewItem", "true").param("roleCodes", "NO_SUCH_ROLE")).getJSONArray("data");
    assertTrue(!holds(none, "code", code), String.valueOf(none));
  }
}
