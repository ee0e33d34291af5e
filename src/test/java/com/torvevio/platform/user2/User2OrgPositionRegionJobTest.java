/*
 * Runs the user2 organization, position and region routes. Several list and lookup answers come
 * from per-tenant caches that are cleared only after a Redis message. Reads that must see a fresh
 * change therefore go through eventually, which retries the query for a while. Names and region
 * codes carry newPhone() digits to stay unique across runs. The regions test relies on the loaded
 * region data holding the codes 110000 and 110101.
 */
package com.torvevio.platform.user2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * User2 organizations /v1/user/orgs and positions /v1/user/positions with their per-tenant cached
 * trees (a change is published on Redis and the listeners clear the cache), and regions /v1/user/regions.
 */
class User2OrgPositionRegionJobTest extends User2TestBase {

  /**
   * Posts JSON, fails with the answer text unless success is true, and returns the created data.
   */
  private JSONObject create(String url, String body) throws Exception {
    JSONObject created = call(post(url).contentType(MediaType.APPLICATION_JSON).content(body));
    assertTrue(created.getBooleanValue("success"), created.toJSONString());
    return created.getJSONObject("data");
  }

  private static boolean holds(JSONArray items, String field, String value) {
    return items != null && items.stream().anyMatch(item -> value.equals(((JSONObject) item).getString(field)));
  }

  /** Waits for the cached answer to show the value (the cache is cleared by a Redis message). */
  private boolean eventually(MockHttpServletRequestBuilder query, String field, String value) throws Exception {
    // Up to 20 tries with a 250 ms pause after each miss, so about 5 seconds before giving up with
    // false.
    for (int wait = 0; wait < 20; wait++) {
      if (holds(call(query).getJSONArray("data"), field, value)) {
        return true;
      }
      Thread.sleep(250);
    }
    return false;
  }

  @Test
  void organizations() throws Exception {
    String name = "org " + newPhone();
    JSONObject root = create("/v1/user/orgs", "{\"orgName\":\"" + name + "\",\"description\":\"root\",\"type\":1}");
    JSONObject child = create("/v1/user/orgs", "{\"orgName\":\"" + name + " child\",\"description\":\"child\",\"type\":1,\"parent\":{\"id\":\"" + root.getString("id") + "\"}}");
    assertTrue(eventually(get("/v1/user/orgs/findByNullParent"), "id", root.getString("id")));
    // the fuzzy search finds the organization by a part of its name
    assertTrue(eventually(get("/v1/user/orgs/findByOrgNameLike").param("orgName", name.substring(4)), "id", root.getString("id")));
    // findByParent is read once, without retries, right after the child is created.
    assertTrue(holds(call(get("/v1/user/orgs/findByParent").param("parentId", root.getString("id"))).getJSONArray("data"), "id", child.getString("id")));
    // ids bind under "ids"; the cached child names its parent's code; the root's tree holds the child
    assertTrue(holds(call(get("/v1/user/orgs/findByIds").param("ids", root.getString("id"))).getJSONArray("data"), "id", root.getString("id")));
    // The child's cached record must carry the code that the root's create answer returned.
    assertEquals(root.getString("code"), call(get("/v1/user/orgs/findById").param("id", child.getString("id"))).getJSONObject("data").getString("parentOrgCode"));
    JSONArray tree = call(get("/v1/user/orgs/findByIdForTree").param("id", root.getString("id"))).getJSONArray("data");
    // The first node of the answer is the root; its children sit under "child".
    assertTrue(holds(tree.getJSONObject(0).getJSONArray("child"), "id", child.getString("id")), tree.toJSONString());
    // a root made after the tree was cached shows once the Redis message cleared it
    JSONObject later = create("/v1/user/orgs", "{\"orgName\":\"" + name + " later\",\"description\":\"later\",\"type\":1}");
    assertTrue(eventually(get("/v1/user/orgs/findByNullParent"), "id", later.getString("id")));

    String userId = newUser(newPhone(), 1).getString("id");
    call(patch("/v1/user/orgs/bindUsers").param("currentOrgId", child.getString("id")).param("userIds", userId));
    assertTrue(eventually(get("/v1/user/orgs/findByUserId").param("userId", userId), "id", child.getString("id")));

    // The description is empty, which the create refuses with this exact text.
    JSONObject missing = call(post("/v1/user/orgs").contentType(MediaType.APPLICATION_JSON).content("{\"orgName\":\"x\",\"description\":\"\",\"type\":1}"));
    assertEquals("组织机构描述不能为空，请检查!!", missing.getString("errorMsg"));
  }

  @Test
  void positions() throws Exception {
    String name = "pos " + newPhone();
    JSONObject top = create("/v1/user/positions", "{\"name\":\"" + name + "\"}");
    JSONObject below = create("/v1/user/positions", "{\"name\":\"" + name + " below\",\"parent\":{\"id\":\"" + top.getString("id") + "\"}}");
    assertTrue(eventually(get("/v1/user/positions/findByParentNull"), "id", top.getString("id")));
    JSONObject later = create("/v1/user/positions", "{\"name\":\"" + name + " later\"}");
    assertTrue(eventually(get("/v1/user/positions/findByParentNull"), "id", later.getString("id")));

    String userId = newUser(newPhone(), 1).getString("id");
    // Positions bind users with POST, unlike organizations, which use PATCH.
    call(post("/v1/user/positions/bindUsers").param("positionId", below.getString("id")).param("userIds", userId));
    assertTrue(eventually(get("/v1/user/positions/findByUserId").param("userId", userId), "id", below.getString("id")));

    assertTrue(holds(call(get("/v1/user/positions/findByIds").param("ids", top.getString("id"))).getJSONArray("data"), "id", top.getString("id")));
    // an update answers with the stored position, code included; a position cannot be its own parent
    JSONObject renamed = call(patch("/v1/user/positions").contentType(MediaType.APPLICATION_JSON)
        .content("{\"id\":\"" + later.getString("id") + "\",\"name\":\"" + name + " renamed\",\"tstatus\":1}"));
    assertEquals(later.getString("code"), renamed.getJSONObject("data").getString("code"), renamed.toJSONString());
    // id and parentId are the same position.
    JSONObject self = call(post("/v1/user/positions/bindParent").param("id", later.getString("id")).param("parentId", later.getString("id")));
    assertEquals("禁止将该岗位本身设置为上级岗位", self.getString("errorMsg"));

    JSONObject unnamed = call(post("/v1/user/positions").contentType(MediaType.APPLICATION_JSON).content("{}"));
    assertEquals("岗位名称不能为空，请检查!!", unnamed.getString("errorMsg"));
  }

  @Test
  void regions() throws Exception {
    // Unlike the v1 test, this init call must succeed.
    JSONObject init = call(post("/v1/user/regions/init"));
    assertTrue(init.getBooleanValue("success"), init.toJSONString());
    assertTrue(holds(call(get("/v1/user/regions/findTree")).getJSONArray("data"), "regionCode", "110000"));
    // a region made after the tree was cached shows in the tree
    String code = "9" + newPhone();
    create("/v1/user/regions", "{\"regionCode\":\"" + code + "\",\"regionName\":\"r" + code + "\",\"longitude\":\"1\",\"latitude\":\"2\"}");
    assertTrue(holds(call(get("/v1/user/regions/findTree")).getJSONArray("data"), "regionCode", code));
    // Regions of level 3 must include 110101 from the loaded data.
    JSONObject cities = call(get("/v1/user/regions/findByConditions").param("regionLevel", "3"));
    assertTrue(holds(cities.getJSONArray("data"), "regionCode", "110101"), cities.toJSONString());
    // 110000 is already loaded, so the create is refused and the text must contain the expected
    // phrase.
    JSONObject twice = call(post("/v1/user/regions").contentType(MediaType.APPLICATION_JSON)
        .content("{\"regionCode\":\"110000\",\"regionName\":\"北京市\",\"longitude\":\"116.4\",\"latitude\":\"39.9\"}"));
    assertTrue(twice.getString("errorMsg").contains("行政区域已存在"), twice.toJSONString());
  }
}
