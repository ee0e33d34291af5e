/*
 * Creates user groups through the stateless form endpoint and reads one back by id. It also checks
 * that a repeated group code fails, and that an unknown form code fails with the derived service
 * name in the message. The form code's last segment decides which servicable methods are called.
 */
package com.torvevio.platform.kuiper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Stateless forms /v1/nebula/statelessForm: the form code's last segment names the servicable
 * methods "&lt;segment&gt;Service.create/findDetailsById" (here the user groups').
 */
class StatelessFormJobTest extends PlatformTestBase {

  /**
   * Its last segment "UserGroup" leads to UserGroupService.create and
   * UserGroupService.findDetailsById.
   */
  private static final String CODE = "com.torvevio.platform.user.UserGroup";

  private JSONObject create(String groupCode) throws Exception {
    JSONObject group = new JSONObject();
    group.put("groupCode", groupCode);
    group.put("groupName", "group " + groupCode);
    group.put("groupDescription", "stateless form group");
    JSONObject params = new JSONObject();
    // The group travels in the body under "jsonData"; the form code is passed as a request
    // parameter.
    params.put("jsonData", group);
    return call(post("/v1/nebula/statelessForm").param("code", CODE).contentType(MediaType.APPLICATION_JSON).content(params.toJSONString()));
  }

  @Test
  void statelessFormCreateAndFind() throws Exception {
    String groupCode = "sf" + System.nanoTime();
    JSONObject created = create(groupCode);
    assertTrue(created.getBooleanValue("success"), created.toJSONString());
    String id = created.getJSONObject("data").getString("id");
    // A second group with a different code is also expected to succeed, so the later refusal is
    // due to the repeated code alone.
    JSONObject second = create(groupCode + "b");
    assertTrue(second.getBooleanValue("success"), second.toJSONString());

    // The read passes the same form code and the id taken from the first create.
    JSONObject found = call(get("/v1/nebula/statelessForm/findDetailsById").param("code", CODE).param("id", id));
    assertEquals(groupCode, found.getJSONObject("data").getString("groupCode"), found.toJSONString());

    // the same group code twice is refused by the service the form reaches
    JSONObject again = create(groupCode);
    assertFalse(again.getBooleanValue("success"), again.toJSONString());
  }

  @Test
  void unknownFormCodeIsRefused() throws Exception {
    // The last segment "NoSuchForm" yields "NoSuchFormService.create", which the error message
    // must name.
    JSONObject answer = call(post("/v1/nebula/statelessForm").param("code", "com.example.NoSuchForm")
        .contentType(MediaType.APPLICATION_JSON).content("{}"));
    assertFalse(answer.getBooleanValue("success"));
    assertTrue(answer.getString("errorMsg").contains("NoSuchFormService.create"), answer.toJSONString());
  }
}
