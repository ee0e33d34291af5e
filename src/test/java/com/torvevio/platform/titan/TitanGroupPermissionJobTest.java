/*
 * Drives the titan group and node-permission routes through call, which returns each answer as a
 * JSONObject. The first test builds a group, shows a duplicate name is refused, renames it, puts
 * two templates in it (one created there, one moved by key), and checks that only an empty group
 * can be deleted. The second creates a permission with a unique operate code, widens its
 * operations and binds it to the approve node of a template from TitanProcessJobTest.template. It
 * then deploys and starts the process, submits the start task and reads the permission back from
 * task info, the lookup by task key and the instance image. Names and keys carry a nanosecond
 * suffix so each run makes new records.
 */
package com.torvevio.platform.titan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Titan process groups over /v1/titan/process/groups (a template moved into a group) and node
 * permissions over v1/titan/template/node/permissions (the permission set on a node is what the
 * task and image routes then hand out).
 */
class TitanGroupPermissionJobTest extends PlatformTestBase {

  /**
   * Posts a new group with the given name and sort and returns the whole answer rather than its
   * data, so callers can also check success on a refused name.
   */
  JSONObject group(String name, int sort) throws Exception {
    JSONObject group = new JSONObject();
    group.put("name", name);
    group.put("sort", sort);
    return call(post("/v1/titan/process/groups").contentType(MediaType.APPLICATION_JSON).content(group.toJSONString()));
  }

  @Test
  void groupsHoldTemplates() throws Exception {
    // The suffix makes the name new on every run, so the deliberate duplicate below is the only
    // clash.
    String name = "组" + System.nanoTime();
    JSONObject created = group(name, 5);
    assertTrue(created.getBoolean("success"), created.toJSONString());
    String groupId = created.getJSONObject("data").getString("id");
    // the same name twice is refused
    assertFalse(group(name, 6).getBoolean("success"));
    // The created data is reused as the patch body so it carries the group's id; only the name
    // changes, gaining the suffix the listing check further down expects.
    JSONObject renamed = created.getJSONObject("data");
    renamed.put("name", name + "改");
    JSONObject updated = call(patch("/v1/titan/process/groups").contentType(MediaType.APPLICATION_JSON).content(renamed.toJSONString()));
    assertTrue(updated.getBoolean("success"), updated.toJSONString());

    // a template is created in the group, a second moved into it by key
    String key = "grp" + System.nanoTime();
    // The group is referenced by its id alone inside the template body.
    JSONObject template = TitanProcessJobTest.template(key);
    template.put("processGroup", Collections.singletonMap("id", groupId));
    assertTrue(call(post("/v1/titan/templates").contentType(MediaType.APPLICATION_JSON).content(template.toJSONString())).getBoolean("success"));
    String moved = "grp" + System.nanoTime();
    // This template is created with no group and moved in afterwards by its process key, so the
    // count of two below covers both ways into a group.
    String movedId = call(post("/v1/titan/templates").contentType(MediaType.APPLICATION_JSON)
        .content(TitanProcessJobTest.template(moved).toJSONString())).getJSONObject("data").getString("id");
    JSONObject move = call(patch("/v1/titan/templates/updateGroupByProcessKey").param("processKey", moved).param("groupId", groupId));
    assertTrue(move.getBoolean("success"), move.toJSONString());

    JSONObject all = call(get("/v1/titan/process/groups"));
    assertTrue(all.getBoolean("success"), all.toJSONString());
    // The loop keeps the listed entry whose id matches the new group.
    JSONObject listed = null;
    for (Object g : all.getJSONArray("data")) {
      if (groupId.equals(((JSONObject) g).getString("id"))) {
        listed = (JSONObject) g;
      }
    }
    assertEquals(name + "改", listed.getString("name"), all.toJSONString());
    // Two templates: the one created in the group and the one moved into it.
    assertEquals(2, listed.getJSONArray("processTemplates").size(), listed.toJSONString());
    JSONObject found = call(get("/v1/titan/templates/findDetailsById").param("id", movedId));
    // The assertion message is cut to the first 3000 characters of the answer, since template
    // details are long.
    assertEquals(groupId, found.getJSONObject("data").getJSONObject("processGroup").getString("id"), found.toJSONString().substring(0, 3000));

    // a group that holds templates is not deleted; an empty one is
    assertFalse(call(delete("/v1/titan/process/groups/deleteById").param("id", groupId)).getBoolean("success"));
    // A fresh group with no templates, made only to show that deletion succeeds once a group is
    // empty.
    String emptyId = group("空" + System.nanoTime(), 9).getJSONObject("data").getString("id");
    assertTrue(call(delete("/v1/titan/process/groups/deleteById").param("id", emptyId)).getBoolean("success"));
    // Checked on the raw JSON text of the whole listing: the deleted id must not appear anywhere
    // in it.
    assertFalse(call(get("/v1/titan/process/groups")).toJSONString().contains(emptyId));
  }

  @Test
  void nodePermissionReachesTheTask() throws Exception {
    // A new operate code per run, since creating the same code twice is refused.
    String code = "op" + System.nanoTime();
    JSONObject permission = new JSONObject();
    permission.put("operateCode", code);
    permission.put("operateName", "只能同意");
    // Operations is a comma-separated list of button codes; the patch below widens it from one
    // code to two.
    permission.put("operations", "BTN_001");
    JSONObject created = call(post("/v1/titan/template/node/permissions").contentType(MediaType.APPLICATION_JSON).content(permission.toJSONString()));
    assertTrue(created.getBoolean("success"), created.toJSONString());
    String permissionId = created.getJSONObject("data").getString("id");
    // the operate code is unique
    assertFalse(call(post("/v1/titan/template/node/permissions").contentType(MediaType.APPLICATION_JSON).content(permission.toJSONString()))
        .getBoolean("success"));
    // The created data carries the id, so the patch changes the stored permission instead of
    // adding another.
    JSONObject changed = created.getJSONObject("data");
    changed.put("operations", "BTN_001,BTN_002");
    JSONObject updated = call(patch("/v1/titan/template/node/permissions").contentType(MediaType.APPLICATION_JSON).content(changed.toJSONString()));
    assertTrue(updated.getBoolean("success"), updated.toJSONString());
    // The search by operate code must find exactly one row, so the update did not add a second
    // permission.
    JSONObject page = call(get("/v1/titan/template/node/permissions/findByConditions").param("operateCode", code));
    assertEquals(1, page.getJSONObject("data").getJSONArray("content").size(), page.toJSONString());

    // the permission set on the approval node
    String key = "perm" + System.nanoTime();
    JSONObject template = TitanProcessJobTest.template(key);
    // Only the node whose processNodeId is approve gets the permission; the start node keeps none,
    // which the DEFAULT_START lookup below checks.
    for (Object node : template.getJSONArray("processTemplateNodes")) {
      if ("approve".equals(((JSONObject) node).getString("processNodeId"))) {
        ((JSONObject) node).put("processTemplateNodePermission", Collections.singletonMap("id", permissionId));
      }
    }
    JSONObject made = call(post("/v1/titan/templates").contentType(MediaType.APPLICATION_JSON).content(template.toJSONString()));
    assertTrue(made.getBoolean("success"), made.toJSONString());
    // The template is deployed before a process is started from its key.
    assertTrue(call(post("/v1/titan/templates/deploy").param("id", made.getJSONObject("data").getString("id"))).getBoolean("success"));
    JSONObject started = call(post("/v1/titan/instances/startProcessByProcessKey").param("processKey", key)
        .param("formNo", "F" + System.nanoTime()).contentType(MediaType.APPLICATION_JSON).content("{}"));
    String id = started.getJSONObject("data").getString("processInstanceId");
    JSONObject submit = new JSONObject();
    // Submitting the start task with BTN_011 moves the process on; the image checks below expect
    // approve to be current afterwards.
    submit.put("btn", "BTN_011");
    submit.put("processInstanceId", id);
    assertTrue(call(post("/v1/titan/tasks/handleTask").contentType(MediaType.APPLICATION_JSON).content(submit.toJSONString())).getBoolean("success"));

    // The first task listed for the instance is taken as the open approve task.
    JSONArray tasks = call(get("/v1/titan/tasks/findMyTasksByConditions").param("processInstanceId", id)).getJSONObject("data").getJSONArray("content");
    String taskId = tasks.getJSONObject(0).getString("taskId");
    JSONObject info = call(get("/v1/titan/tasks/findTaskInfoByTaskId").param("taskId", taskId));
    JSONObject nodePermission = info.getJSONObject("data").getJSONObject("node").getJSONObject("processTemplateNodePermission");
    // Task info hands out the widened operations, not the ones first created.
    assertEquals("BTN_001,BTN_002", nodePermission.getString("operations"), info.toJSONString());
    JSONObject byKey = call(get("/v1/titan/tasks/findTaskInfoByInstanceIdAndTaskKey").param("processInstanceId", id).param("taskKey", "approve"));
    assertEquals(code, byKey.getJSONObject("data").getJSONObject("node").getJSONObject("processTemplateNodePermission").getString("operateCode"));
    // DEFAULT_START was given no permission, so the field is null for it.
    JSONObject start = call(get("/v1/titan/tasks/findTaskInfoByInstanceIdAndTaskKey").param("processInstanceId", id).param("taskKey", "DEFAULT_START"));
    assertEquals(null, start.getJSONObject("data").getJSONObject("node").get("processTemplateNodePermission"), start.toJSONString());
    // the image of the submitted instance: the start node done with its record, the approval node current with its permission
    JSONObject image = call(get("/v1/titan/instances/findImageInfoByProcessInstanceId").param("processInstanceId", id)).getJSONObject("data");
    // After the submit, approve is the current activity and DEFAULT_START appears among the
    // highlighted history.
    assertEquals("approve", image.getString("highLightedActivities"), image.toJSONString());
    assertTrue(image.getString("highLightedHisActivities").contains("DEFAULT_START"), image.toJSONString());
    for (Object node : image.getJSONArray("imageNodes")) {
      JSONObject imageNode = (JSONObject) node;
      JSONObject templateNode = imageNode.getJSONObject("node");
      boolean approve = "approve".equals(templateNode.getString("processNodeId"));
      // The approve node is expected with state 0 and every other node with state 1; a non-approve
      // node's first record holds the BTN_011 submit.
      assertEquals(approve ? 0 : 1, imageNode.getIntValue("state"), imageNode.toJSONString());
      assertEquals(approve ? null : "BTN_011", approve ? null : imageNode.getJSONArray("records").getJSONObject(0).getString("operation"));
      // Only the approve node carries the permission, checked by its operate code; the others have
      // null there.
      assertEquals(approve ? code : null, approve ? templateNode.getJSONObject("processTemplateNodePermission").getString("operateCode")
          : templateNode.get("processTemplateNodePermission"), imageNode.toJSONString());
    }
  }
}
