/*
 * Drives the v1 rbac REST endpoints through the helpers inherited from UserV1TestBase, with each
 * test creating its own competences, roles, buttons or users under codes suffixed with unique().
 * Records are made through menu and role, then bound to one another and read back by id, code or
 * role name. Several tests end by re-sending a duplicate or incomplete body and matching the exact
 * server error message. The rbacSetting test writes a setting the server keeps, so its value
 * carries over from one run to the next.
 */
package com.torvevio.platform.rbac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.user.UserV1TestBase;

import org.junit.jupiter.api.Test;

/** Rbac v1: competences (with the handler mappings written at start), roles and their extension, buttons, the rbac setting. */
class RbacV1JobTest extends UserV1TestBase {

  /**
   * Posts an enabled GET view item whose resource is /menu/ plus the code, with extractUri 1; for
   * code ABC the resource is /menu/ABC. Callers use the returned object's id to bind it to roles
   * and buttons.
   */
  private JSONObject menu(String code) throws Exception {
    return ok(json(post("/v1/nebula/competences"), "{\"code\":\"" + code + "\",\"comment\":\"menu " + code
        + "\",\"resource\":\"/menu/" + code + "\",\"methods\":\"GET\",\"viewItem\":1,\"tstatus\":1,\"extractUri\":1}"));
  }

  /**
   * The role name is "role " plus the code, and the competences test looks the role up by that
   * name, so changing this format breaks that lookup.
   */
  private JSONObject role(String code) throws Exception {
    return ok(json(post("/v1/nebula/roles"), "{\"roleCode\":\"" + code + "\",\"roleName\":\"role " + code + "\",\"tstatus\":1}"));
  }

  @Test
  void competences() throws Exception {
    // FrameworkEndpointInitProcess wrote every handler mapping at start
    JSONArray endpoints = call(get("/v1/nebula/competences/findByUrlResource").param("resources", "/v1/nebula/roles/findByStatus")).getJSONArray("data");
    assertTrue(holds(endpoints, "resource", "/v1/nebula/roles/findByStatus"), String.valueOf(endpoints));
    String code = "V1M" + unique();
    JSONObject menu = menu(code);
    // Lists every view item and finds the new menu among them by id, so the check does not depend
    // on list order.
    JSONArray menus = call(get("/v1/nebula/competences/findByViewItem").param("viewItem", "true")).getJSONArray("data");
    // stored with the extractUri it was sent with
    assertEquals(1, menus.toJavaList(JSONObject.class).stream().filter(item -> menu.getString("id").equals(item.getString("id"))).findFirst().get().getIntValue("extractUri"));
    JSONObject role = role("V1CR" + unique());
    // After binding, the menu must appear among the view items of the role's name with status 1.
    ok(call(patch("/v1/nebula/competences/bindCompetence").param("roleId", role.getString("id")).param("competenceIds", menu.getString("id"))));
    assertTrue(holds(call(get("/v1/nebula/competences/findByRoleNamesAndStatus").param("viewItem", "true")
        .param("roleNames", role.getString("roleName")).param("status", "1")).getJSONArray("data"), "id", menu.getString("id")));
    // Reuses only the code, with a different comment and resource, so the refusal can come from
    // the code alone.
    JSONObject twice = json(post("/v1/nebula/competences"), "{\"code\":\"" + code + "\",\"comment\":\"again " + code + "\",\"resource\":\"/again\",\"methods\":\"GET\",\"viewItem\":1}");
    assertEquals("菜单编码不能重复", twice.getString("errorMsg"));
  }

  @Test
  void seededMenuGrantsItsPathToTheUsersOfItsRole() throws Exception {
    // KuiperCompetenceInitProcess seeded the form engine's menus from kuiper-competences.json
    String seeded = call(get("/v1/nebula/competences/findByViewItem").param("viewItem", "true")).getJSONArray("data")
        .toJavaList(JSONObject.class).stream().filter(item -> "KUIPER_TEMPLATE".equals(item.getString("code"))).findFirst().get().getString("id");
    JSONObject role = role("V1SR" + unique());
    ok(call(patch("/v1/nebula/competences/bindCompetence").param("roleId", role.getString("id")).param("competenceIds", seeded)));
    String account = "v1s" + unique();
    newUser(account);
    ok(call(post("/v1/nebula/roleUserMapping/bindUserRoles").param("account", account).param("roleCodes", role.getString("roleCode"))));
    // Runs as the new user, who holds the seeded menu only through the role bound at 55, and asks
    // about two resources in one call.
    JSONArray flags = callAs(account, get("/v1/nebula/competences/findByUrlResource").param("resources", "/kuiper/template", "/kuiper/none")).getJSONArray("data");
    // Mapping each entry to its flag and comparing the printed list checks both the values and
    // their order, one result per requested resource.
    assertEquals("[true, false]", String.valueOf(flags.stream().map(flag -> ((JSONObject) flag).getBoolean("flag")).toList()), String.valueOf(flags));
  }

  @Test
  void rolesAndExtensions() throws Exception {
    String code = "V1R" + unique();
    JSONObject role = role(code);
    assertEquals(code, ok(call(get("/v1/nebula/roles/find/" + role.getString("id")))).getString("roleCode"));
    // Disable and enable take a JSON array of ids as the body.
    ok(json(patch("/v1/nebula/roles/disable"), "[\"" + role.getString("id") + "\"]"));
    assertTrue(holds(call(get("/v1/nebula/roles/findByStatus").param("status", "0")).getJSONArray("data"), "id", role.getString("id")));
    ok(json(patch("/v1/nebula/roles/enable"), "[\"" + role.getString("id") + "\"]"));
    // The code is reused with a different name, so the refusal rests on the code.
    assertEquals("当前设定的角色编号（role code）已经被使用，请更换!",
        json(post("/v1/nebula/roles"), "{\"roleCode\":\"" + code + "\",\"roleName\":\"other " + code + "\"}").getString("errorMsg"));
    // a role's own child cannot become its parent
    JSONObject child = ok(json(post("/v1/nebula/roles"), "{\"roleCode\":\"C" + code + "\",\"roleName\":\"child " + code
        + "\",\"tstatus\":1,\"parent\":{\"id\":\"" + role.getString("id") + "\"}}"));
    // The child was created with the role as its parent, so making that child the role's parent
    // would form a cycle.
    assertEquals("角色的父级不能是自己或自己的下级角色!", json(patch("/v1/nebula/roles"), "{\"id\":\"" + role.getString("id")
        + "\",\"parent\":{\"id\":\"" + child.getString("id") + "\"}}").getString("errorMsg"));

    String account = "v1r" + unique();
    newUser(account);
    // rbac v1's listeners bind the base role to every new user
    assertTrue(holds(call(get("/v1/nebula/roles/findAllByUserAccount").param("userAccount", account)).getJSONArray("data"), "roleCode", "BASEROLE"));
    // The role is bound by code, and the check at 81 only needs it to be present next to BASEROLE.
    ok(call(post("/v1/nebula/roleUserMapping/bindUserRoles").param("account", account).param("roleCodes", code)));
    assertTrue(holds(call(get("/v1/nebula/roles/findAllByUserAccount").param("userAccount", account)).getJSONArray("data"), "roleCode", code));

    String extended = "V1X" + unique();
    // The create body wraps the role in roleVo, and the response returns it under the same key.
    JSONObject extension = ok(json(post("/v1/nebula/roleExtend/create"), "{\"roleVo\":{\"roleCode\":\"" + extended + "\",\"roleName\":\"ext " + extended + "\",\"tstatus\":1}}"));
    assertEquals(extended, extension.getJSONObject("roleVo").getString("roleCode"));
    assertEquals("角色不能为空", json(post("/v1/nebula/roleExtend/create"), "{}").getString("errorMsg"));
  }

  @Test
  void buttons() throws Exception {
    JSONObject menu = menu("V1BM" + unique());
    String code = "V1B" + unique();
    JSONObject button = ok(json(post("/v1/nebula/buttons"), "{\"code\":\"" + code + "\",\"name\":\"b\",\"competence\":{\"id\":\"" + menu.getString("id") + "\"}}"));
    assertTrue(holds(call(get("/v1/nebula/buttons/findByCompetenceId").param("competenceId", menu.getString("id"))).getJSONArray("data"), "id", button.getString("id")));
    JSONObject role = role("V1BR" + unique());
    ok(call(patch("/v1/nebula/buttons/bindButtons").param("roleId", role.getString("id")).param("buttonIds", button.getString("id"))));
    assertTrue(holds(call(get("/v1/nebula/buttons/findByRoleCode").param("roleCode", role.getString("roleCode"))).getJSONArray("data"), "id", button.getString("id")));
    assertEquals("按钮的编码重复，请检查!", json(post("/v1/nebula/buttons"), "{\"code\":\"" + code + "\",\"name\":\"b\",\"competence\":{\"id\":\""
        + menu.getString("id") + "\"}}").getString("errorMsg"));
  }

  @Test
  void rbacSetting() throws Exception {
    JSONObject setting = ok(call(get("/v1/nebula/rbac/setting")));
    // Picks a value that differs from the current one: 1 becomes 2, and any other value, such as 2
    // or 0, becomes 1.
    int relation = setting.getIntValue("userRoleRelation") == 1 ? 2 : 1;
    setting.put("userRoleRelation", relation);
    // Sends the whole fetched object back, including its id, which the update needs according to
    // the check at 109.
    ok(json(patch("/v1/nebula/rbac/setting"), setting.toJSONString()));
    assertEquals(relation, ok(call(get("/v1/nebula/rbac/setting"))).getIntValue("userRoleRelation"));
    assertEquals("更新时主键ID不能为空!!", json(patch("/v1/nebula/rbac/setting"), "{\"userRoleRelation\":1}").getString("errorMsg"));
  }
}
