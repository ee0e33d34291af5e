/*
 * Runs the user v1 routes for regions, user extensions seen as customers, extension fields and the
 * global user mapping setting. The regions test builds a fresh province–city–districts chain under
 * a code beginning with "9". It reads that chain back by parent, by code and as a searched tree,
 * then binds the city to an organization at a set mapping level. The customer test creates and
 * soft-deletes a type-1 extension and checks the customer lists. The mapping test flips a shared
 * setting on every run and writes it back whole.
 */
package com.torvevio.platform.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/** User v1 regions, user extensions and customers, extension fields and the user mapping setting. */
class RegionExtendCustomerJobTest extends UserV1TestBase {

  @Test
  void regions() throws Exception {
    call(post("/v1/user/regions/init")); // user2 loads region.json only into an empty (shared) table: load it first
    // Codes nest by appending digits: with code "9123" the city is "91231" and the districts
    // "912311" and "912312".
    String code = "9" + unique();
    JSONObject province = ok(json(post("/v1/nebula/regions"), "{\"regionCode\":\"" + code + "\",\"regionName\":\"p\",\"longitude\":\"1\",\"latitude\":\"2\",\"regionLevel\":1}"));
    JSONObject city = ok(json(post("/v1/nebula/regions"), "{\"regionCode\":\"" + code + "1\",\"regionName\":\"c\",\"longitude\":\"1\",\"latitude\":\"2\",\"regionLevel\":2,\"parent\":{\"id\":\"" + province.getString("id") + "\"}}"));
    assertTrue(holds(call(get("/v1/nebula/regions/findByParent").param("parentId", province.getString("id"))).getJSONArray("data"), "id", city.getString("id")));
    assertEquals(city.getString("id"), ok(call(get("/v1/nebula/regions/findByCode").param("code", code + "1"))).getString("id"));
    for (String d : new String[] {"1", "2"}) { // two districts of one city: the tree holds the city once, with both
      ok(json(post("/v1/nebula/regions"), "{\"regionCode\":\"" + code + "1" + d + "\",\"regionName\":\"d" + code + d + "\",\"longitude\":\"1\",\"latitude\":\"2\",\"regionLevel\":3,\"parent\":{\"id\":\"" + city.getString("id") + "\"}}"));
    }
    // The name filter "d"+code matches both district names ("d"+code+"1" and "d"+code+"2"); the
    // answer is a tree whose first node is the province and whose children are cities.
    JSONArray tree = call(get("/v1/nebula/regions/findByConditions").param("regionName", "d" + code)).getJSONArray("data");
    JSONArray cities = tree.getJSONObject(0).getJSONArray("children");
    // Exactly one city node must hold both districts, so districts sharing a city are merged under
    // it.
    assertEquals(1, cities.size(), tree.toJSONString());
    assertEquals(2, cities.getJSONObject(0).getJSONArray("children").size(), tree.toJSONString());
    JSONObject org = newOrg("V1R" + unique(), null);
    assertTrue(call(patch("/v1/nebula/regions/updateOrgMappingLevel").param("level", "2")).getBooleanValue("success")); // organizations bind regions of this level
    assertEquals(2, call(get("/v1/nebula/regions/findOrgMappingLevel")).getIntValue("data"));
    ok(call(patch("/v1/nebula/orgs/bindRegions").param("orgId", org.getString("id")).param("regionIds", city.getString("id"))));
    assertTrue(holds(call(get("/v1/nebula/regions/findByOrgId").param("orgId", org.getString("id"))).getJSONArray("data"), "id", city.getString("id")));
    // Repeats the province's code (regionLevel left out); the error text only has to contain the
    // expected phrase.
    JSONObject twice = json(post("/v1/nebula/regions"), "{\"regionCode\":\"" + code + "\",\"regionName\":\"p\",\"longitude\":\"1\",\"latitude\":\"2\"}");
    assertTrue(twice.getString("errorMsg").contains("行政区域已存在"), twice.toJSONString());
  }

  /** A user extension of type 1 is a customer: it shows under /v1/customers; locking and deleting flag it. */
  @Test
  void userExtensionsAndCustomers() throws Exception {
    String account = "v1c" + unique();
    // userType 1 with an empty userRelation and one customRelation; the customer code is
    // "C"+account.
    JSONObject extension = ok(json(post("/v1/nebula/userExtend"), "{\"code\":\"C" + account + "\",\"userType\":1,\"user\":{\"account\":\"" + account
        + "\",\"userName\":\"customer " + account + "\",\"password\":\"secret1\"},\"userRelation\":[],\"customRelation\":[{\"customCode\":\"K1\",\"customRole\":\"buyer\"}]}"));
    assertEquals(account, ok(call(get("/v1/nebula/userExtend/findDetailsByAccount").param("account", account))).getJSONObject("user").getString("account"));
    JSONArray customers = call(get("/v1/customers/findAllByConditions").param("code", "C" + account)).getJSONArray("data");
    assertEquals(1, customers.size(), customers.toJSONString());
    assertEquals(1, ok(call(get("/v1/customers/findByConditions").param("name", account))).getJSONArray("content").size());
    // The soft delete is a GET taking "ids"; afterwards the same code filter returns an empty
    // list.
    ok(call(get("/v1/nebula/userExtend/updateIsDeleteById").param("ids", extension.getString("id"))));
    assertEquals(0, call(get("/v1/customers/findAllByConditions").param("code", "C" + account)).getJSONArray("data").size());
    // No code and no customRelation at all.
    JSONObject none = json(post("/v1/nebula/userExtend"), "{\"userType\":1,\"user\":{\"account\":\"x" + account + "\",\"userName\":\"x\",\"password\":\"p\"}}");
    refused(none); // a customer needs its custom relations
    // Accepted although userRelation is absent, since the customRelation is present.
    ok(json(post("/v1/nebula/userExtend"), "{\"code\":\"D" + account + "\",\"userType\":1,\"user\":{\"account\":\"y" + account
        + "\",\"userName\":\"y\",\"password\":\"secret1\"},\"customRelation\":[{\"customCode\":\"K2\",\"customRole\":\"buyer\"}]}")); // no user relations
  }

  @Test
  void extensionFieldsAndMapping() throws Exception {
    String name = "f" + unique();
    // The body is a JSON array, so fields are posted as a batch; the answer is checked only for
    // success.
    assertTrue(json(post("/v1/nebula/field"), "[{\"fieldName\":\"" + name + "\",\"fieldComment\":\"c\",\"state\":1}]").getBooleanValue("success"));
    assertTrue(holds(call(get("/v1/nebula/field/findAll")).getJSONArray("data"), "fieldName", name));
    // The field has no fieldComment; the error text is compared exactly.
    assertEquals("字段描述不能为空", json(post("/v1/nebula/field"), "[{\"fieldName\":\"x\"}]").getString("errorMsg"));

    JSONObject mapping = ok(call(get("/v1/nebula/user/mapping")));
    // Flips the stored value: 1 becomes 2, and 2 (or any other value) becomes 1, so the patch
    // always changes it.
    int orgRelation = mapping.getIntValue("userOrgRelation") == 1 ? 2 : 1;
    mapping.put("userOrgRelation", orgRelation);
    ok(json(patch("/v1/nebula/user/mapping"), mapping.toJSONString()));
    assertEquals(orgRelation, ok(call(get("/v1/nebula/user/mapping"))).getIntValue("userOrgRelation"));
    assertEquals("更新时主键ID不能为空!!", json(patch("/v1/nebula/user/mapping"), "{\"userOrgRelation\":1}").getString("errorMsg"));
  }
}
