/*
 * Invokes servicable methods by name through one JSON endpoint. A create with formData makes a
 * user group, and a lookup with params reads it back by the returned id. An unknown service name
 * must be refused with an error that repeats the name.
 */
package com.torvevio.platform.kuiper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Servicable-method invoke /v1/kuiper/servicableMethods/servicableMethodInvoke: a WRITE method
 * (form data) and a READ method (params) of core's servicable methods.
 */
class ServicableMethodInvokeJobTest extends PlatformTestBase {

  /**
   * serviceName selects the method as "Class.method". formData carries the data for a write, and
   * params carries the named arguments for a read.
   */
  private JSONObject invoke(JSONObject model) throws Exception {
    return call(post("/v1/kuiper/servicableMethods/servicableMethodInvoke").contentType(MediaType.APPLICATION_JSON)
        .content(model.toJSONString()));
  }

  @Test
  void writeThenReadInvoke() throws Exception {
    // The nanoTime suffix keeps the group code unique across runs.
    String groupCode = "sm" + System.nanoTime();
    JSONObject group = new JSONObject();
    group.put("groupCode", groupCode);
    group.put("groupName", "group " + groupCode);
    group.put("groupDescription", "servicable invoke group");
    JSONObject create = new JSONObject();
    create.put("serviceName", "UserGroupService.create");
    create.put("formData", group);
    JSONObject created = invoke(create);
    assertTrue(created.getBooleanValue("success"), created.toJSONString());
    // The id returned by the write is the only link to the read that follows.
    String id = created.getJSONObject("data").getString("id");

    JSONObject find = new JSONObject();
    find.put("serviceName", "UserGroupService.findDetailsById");
    JSONObject params = new JSONObject();
    params.put("id", id);
    find.put("params", params);
    JSONObject found = invoke(find);
    assertEquals(groupCode, found.getJSONObject("data").getString("groupCode"), found.toJSONString());
  }

  @Test
  void unknownServiceNameIsRefused() throws Exception {
    JSONObject model = new JSONObject();
    model.put("serviceName", "NoSuchService.create");
    JSONObject answer = invoke(model);
    assertFalse(answer.getBooleanValue("success"));
    // The error must name the requested service, so a caller can tell which name failed.
    assertTrue(answer.getString("errorMsg").contains("NoSuchService.create"), answer.toJSONString());
  }
}
