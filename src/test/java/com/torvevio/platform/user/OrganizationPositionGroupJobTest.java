/*
 * Runs the user v1 organization, position and user-group routes end to end through the inherited
 * call, json, ok and refused helpers. Each test makes its own rows under codes ending in unique(),
 * so earlier runs leave nothing that clashes. Each test follows the same order: create rows, link
 * them (parents, users), read them back through the finder routes, and in most tests post a taken
 * code again and expect refusal. The last test binds a user through a v1 route and reads the
 * result through a /v1/user route, so the two modules must see the same stored data.
 */
package com.torvevio.platform.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/** User v1 organizations (tree, parents, users, extensions), positions and user groups. */
class OrganizationPositionGroupJobTest extends UserV1TestBase {

  @Test
  void organizationTreeAndUsers() throws Exception {
    // One unique suffix per test; the child and the second root append "C" and "D", so the three
    // codes differ but share a stem.
    String code = "V1O" + unique();
    JSONObject root = newOrg(code, null);
    JSONObject child = newOrg(code + "C", root.getString("id"));
    JSONObject other = newOrg(code + "D", null);
    assertTrue(holds(call(get("/v1/nebula/orgs/findByNullParent")).getJSONArray("data"), "id", other.getString("id")));
    // After this bind, findByParent on root must return both the child parented at creation and
    // the organization bound later.
    ok(call(patch("/v1/nebula/orgs/bindParent").param("currentOrgId", other.getString("id")).param("parentOrgId", root.getString("id"))));
    JSONObject children = call(get("/v1/nebula/orgs/findByParent").param("parentId", root.getString("id")));
    assertTrue(holds(children.getJSONArray("data"), "id", child.getString("id")) && holds(children.getJSONArray("data"), "id", other.getString("id")));

    String userId = newUser("v1o" + unique()).getString("id");
    // userIds carries a single id here; the binding is then checked from both sides, the user's
    // organizations and the organization's users.
    ok(call(patch("/v1/nebula/orgs/bindUsers").param("currentOrgId", child.getString("id")).param("userIds", userId)));
    assertTrue(holds(call(get("/v1/nebula/orgs/findByUserId").param("userId", userId)).getJSONArray("data"), "id", child.getString("id")));
    assertTrue(holds(call(get("/v1/nebula/users/findByOrgId").param("orgId", child.getString("id"))).getJSONArray("data"), "id", userId));

    // Same fields as newOrg with no parent and root's exact code, so the code clash is the only
    // thing that can cause the refusal.
    JSONObject twice = json(post("/v1/nebula/orgs"), "{\"code\":\"" + code + "\",\"orgName\":\"x\",\"description\":\"d\",\"type\":1,\"level\":1}");
    refused(twice); // the code is in use
  }

  /** A child's code is its parent's code plus one fixed-width segment; a parent whose last child is unbound is a leaf again. */
  @Test
  void organizationCodesAndLeaves() throws Exception {
    String code = "V1L" + unique();
    JSONObject root = newOrg(code, null);
    JSONObject child = newOrg(code + "C", root.getString("id"));
    // Codes are read back through findDetailsById, not taken from the create answer. If root's
    // dimensionalityCode has 3 characters, the child's must have 6 and begin with those 3.
    String rootCode = org(root).getString("dimensionalityCode");
    String childCode = org(child).getString("dimensionalityCode");
    assertTrue(childCode.startsWith(rootCode) && childCode.length() == rootCode.length() + 3, rootCode + " " + childCode);
    // Only the child id is sent; root is left with no children.
    ok(call(patch("/v1/nebula/orgs/unbindParent").param("currentOrgId", child.getString("id"))));
    // getBooleanValue yields false when "leaf" is missing, so the answer must carry leaf set to
    // true.
    assertTrue(org(root).getBooleanValue("leaf"));
    assertTrue(holds(call(get("/v1/nebula/orgs/findByIds").param("ids", root.getString("id"))).getJSONArray("data"), "id", root.getString("id")));
  }

  /**
   * Re-reads an organization by the id of a created one and returns its detail data, failing the
   * test if the call is refused.
   */
  private JSONObject org(JSONObject org) throws Exception {
    return ok(call(get("/v1/nebula/orgs/findDetailsById").param("id", org.getString("id"))));
  }

  /** An organization extension makes its organization (named, coded) and keeps a dictionary value for it. */
  @Test
  void organizationExtension() throws Exception {
    String code = "V1E" + unique();
    JSONObject extension = ok(json(post("/v1/nebula/organizationExtend"), "{\"organization\":{\"code\":\"" + code + "\",\"orgName\":\"ext " + code
        + "\",\"level\":1,\"tstatus\":1},\"dictCode\":\"area\",\"dictKey\":\"north\",\"dictValue\":\"N" + code + "\"}"));
    String orgId = extension.getJSONObject("organization").getString("id");
    // findDetailByOrganization takes the organization's id as "id" and must answer with the same
    // extension.
    assertEquals(extension.getString("id"), ok(call(get("/v1/nebula/organizationExtend/findDetailByOrganization").param("id", orgId))).getString("id"));
    assertEquals(orgId, call(get("/v1/nebula/organizationExtend/findDetailsByDictCodeAndDictValue")
        .param("dictCode", "area").param("dictValue", "N" + code)).getJSONArray("data").getJSONObject(0).getJSONObject("organization").getString("id"));
    JSONObject missing = json(post("/v1/nebula/organizationExtend"), "{\"organization\":{\"code\":\"x" + code + "\",\"orgName\":\"x\",\"level\":1,\"tstatus\":1},\"dictCode\":\"area\",\"dictKey\":\"north\"}");
    assertEquals("数据字典值不能为空", missing.getString("errorMsg"));
  }

  @Test
  void positions() throws Exception {
    String code = "V1P" + unique();
    JSONObject org = newOrg("V1PO" + unique(), null);
    JSONObject top = ok(json(post("/v1/nebula/position"), "{\"code\":\"" + code + "\",\"name\":\"top\",\"tstatus\":1,\"organization\":{\"id\":\"" + org.getString("id") + "\"}}"));
    JSONObject below = ok(json(post("/v1/nebula/position"), "{\"code\":\"" + code + "B\",\"name\":\"below\",\"tstatus\":1,\"parent\":{\"id\":\"" + top.getString("id") + "\"}}"));
    String userId = newUser("v1p" + unique()).getString("id");
    ok(call(patch("/v1/nebula/position/bindUsersAndPosition").param("positionId", below.getString("id")).param("userIds", userId)));
    assertTrue(holds(call(get("/v1/nebula/position/findByUserId").param("userId", userId)).getJSONArray("data"), "id", below.getString("id")));
    // find takes the id in the path and returns the position with its organization nested.
    assertEquals(org.getString("id"), ok(call(get("/v1/nebula/position/find/" + top.getString("id")))).getJSONObject("organization").getString("id"));
    assertTrue(holds(call(get("/v1/nebula/position/findByIds").param("ids", top.getString("id"))).getJSONArray("data"), "id", top.getString("id")));
    // below already has top as its parent, so making below the parent of top is refused.
    refused(call(patch("/v1/nebula/position/bindParent").param("id", top.getString("id")).param("parentId", below.getString("id")))); // a cycle
    refused(call(post("/v1/nebula/position/changePosition").param("positionId", top.getString("id")).param("userId", userId))); // not the user's
    ok(call(post("/v1/nebula/position/changePosition").param("positionId", below.getString("id")).param("userId", userId)));
    JSONObject twice = json(post("/v1/nebula/position"), "{\"code\":\"" + code + "\",\"name\":\"again\"}");
    refused(twice); // the code is in use
  }

  @Test
  void userGroups() throws Exception {
    String code = "V1G" + unique();
    JSONObject group = ok(json(post("/v1/nebula/userGroups"), "{\"groupCode\":\"" + code + "\",\"groupName\":\"g " + code + "\",\"groupDescription\":\"d\"}"));
    String userId = newUser("v1g" + unique()).getString("id");
    // The user id goes under "userIds"; the group is then found from the user's side and by its
    // code.
    ok(call(patch("/v1/nebula/userGroups/bindUser").param("groupId", group.getString("id")).param("userIds", userId)));
    assertTrue(holds(call(get("/v1/nebula/userGroups/findByUserId").param("userId", userId)).getJSONArray("data"), "id", group.getString("id")));
    assertEquals(group.getString("id"), ok(call(get("/v1/nebula/userGroups/findByCode").param("groupCode", code))).getString("id"));
    // The name differs from the first group and only groupCode repeats.
    JSONObject twice = json(post("/v1/nebula/userGroups"), "{\"groupCode\":\"" + code + "\",\"groupName\":\"other\",\"groupDescription\":\"d\"}");
    refused(twice); // the group code is in use
  }

  @Test
  void mainOrganizationKeptByUser2IsReadByV1() throws Exception {
    String account = "mo" + unique();
    JSONObject user = newUser(account);
    JSONObject org = newOrg("mo" + unique(), null);
    // The bind goes through the v1 route; the main organization is then read back through the
    // user2 route.
    ok(call(patch("/v1/nebula/orgs/bindUsers").param("currentOrgId", org.getString("id")).param("userIds", user.getString("id"))));
    // user2 keeps the member's main organization in the Redis hash rbac:user:<id>, which user v1 reads too
    assertEquals(org.getString("id"), call(get("/v1/user/orgs/findMainOrgByUserId").param("userId", user.getString("id"))).getString("data"));
    // Only success is asserted; the roles returned are not checked, and the full answer is the
    // failure message.
    JSONObject roles = call(get("/v1/nebula/roles/findAllByUserAccount").param("userAccount", account));
    assertTrue(roles.getBooleanValue("success"), roles.toJSONString());
  }
}
