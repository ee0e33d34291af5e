/*
 * Exercises the template and instance endpoints under v1/titan end to end through the inherited
 * call helper, which returns each response body as JSON carrying success and data. A template body
 * is built from a generated BPMN whose process id equals the key, then created and deployed;
 * publishedTemplate chains those two calls and hands back the key. One test checks versions,
 * paging and the two refusals on create. The other starts an instance by key, walks its start task
 * and approval task through handleTask, and then reads details, done tasks, diagram info and the
 * instance list.
 */
package com.torvevio.platform.titan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Titan over v1/titan/*: a BPMN template is created and published, a process started by key runs
 * its start task and an approval task of the signed-in user to the end.
 */
class TitanProcessJobTest extends PlatformTestBase {

  /**
   * The key becomes both the process id and the diagram plane's element, so the create endpoint
   * sees a process id equal to processKey. The flow is start, DEFAULT_START assigned by the
   * ${applicantUser} expression, approve assigned to username:admin, then end. Only the two user
   * tasks get shapes, at x 100 and 250. The key is concatenated unescaped, and every caller here
   * passes letters followed by digits.
   */
  static String bpmn(String key) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:flowable=\"http://flowable.org/bpmn\""
        + " xmlns:bpmndi=\"http://www.omg.org/spec/BPMN/20100524/DI\" xmlns:omgdc=\"http://www.omg.org/spec/DD/20100524/DC\""
        + " targetNamespace=\"titan\"><process id=\"" + key + "\" name=\"" + key + "\" isExecutable=\"true\">"
        + "<startEvent id=\"start\"/>"
        + "<sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"DEFAULT_START\"/>"
        + "<userTask id=\"DEFAULT_START\" name=\"发起\" flowable:assignee=\"${applicantUser}\"/>"
        + "<sequenceFlow id=\"f2\" sourceRef=\"DEFAULT_START\" targetRef=\"approve\"/>"
        + "<userTask id=\"approve\" name=\"审批\" flowable:assignee=\"username:admin\"/>"
        + "<sequenceFlow id=\"f3\" sourceRef=\"approve\" targetRef=\"end\"/>"
        + "<endEvent id=\"end\"/></process>"
        + "<bpmndi:BPMNDiagram id=\"d\"><bpmndi:BPMNPlane id=\"p\" bpmnElement=\"" + key + "\">"
        + "<bpmndi:BPMNShape id=\"s1\" bpmnElement=\"DEFAULT_START\"><omgdc:Bounds x=\"100\" y=\"50\" width=\"100\" height=\"80\"/></bpmndi:BPMNShape>"
        + "<bpmndi:BPMNShape id=\"s2\" bpmnElement=\"approve\"><omgdc:Bounds x=\"250\" y=\"50\" width=\"100\" height=\"80\"/></bpmndi:BPMNShape>"
        + "</bpmndi:BPMNPlane></bpmndi:BPMNDiagram></definitions>";
  }

  /**
   * Builds the JSON body for creating a template, with processXml made from the same key so the
   * ids agree. One node entry is made per user task in bpmn, and one permission entry applies to
   * all users.
   */
  static JSONObject template(String key) {
    JSONObject template = new JSONObject();
    template.put("processKey", key);
    template.put("processName", "请假" + key);
    template.put("processXml", bpmn(key));
    template.put("formType", 2);
    template.put("formUrl", "/forms/leave");
    JSONArray nodes = new JSONArray();
    // Each pair is a userTask id and name from bpmn; for example DEFAULT_START yields a variable
    // named DEFAULT_START_approver with the value username:admin.
    for (String[] n : new String[][] {{"DEFAULT_START", "发起"}, {"approve", "审批"}}) {
      JSONObject node = new JSONObject();
      node.put("processNodeId", n[0]);
      node.put("processNodeName", n[1]);
      JSONObject assignment = new JSONObject();
      assignment.put("type", 0);
      JSONObject variable = new JSONObject();
      variable.put("name", n[0] + "_approver");
      variable.put("value", "username:admin");
      assignment.put("variables", new JSONArray(java.util.Collections.singletonList(variable)));
      node.put("assignment", assignment);
      nodes.add(node);
    }
    template.put("processTemplateNodes", nodes);
    JSONObject everyone = new JSONObject();
    everyone.put("type", 0);
    everyone.put("permissionValue", "all");
    everyone.put("permissionName", "所有人");
    template.put("permissions", new JSONArray(java.util.Collections.singletonList(everyone)));
    return template;
  }

  /** Creates and publishes a template, returns its key. */
  String publishedTemplate() throws Exception {
    // The nanoTime suffix gives each call a fresh key, because creating a template with a key
    // already in use is refused, as the first test checks.
    String key = "leave" + System.nanoTime();
    JSONObject created = call(post("/v1/titan/templates").contentType(MediaType.APPLICATION_JSON).content(template(key).toJSONString()));
    assertTrue(created.getBoolean("success"), created.toJSONString());
    // Deploy takes the template id from the create response, not the process key.
    String id = created.getJSONObject("data").getString("id");
    JSONObject deployed = call(post("/v1/titan/templates/deploy").param("id", id));
    assertTrue(deployed.getBoolean("success"), deployed.toJSONString());
    return key;
  }

  @Test
  void templateCreatePublishAndVersions() throws Exception {
    String key = publishedTemplate();
    JSONObject versions = call(get("/v1/titan/templates/findByProcessKey").param("processKey", key));
    // A freshly published key has exactly one version, and its processState is expected to be 1.
    assertEquals(1, versions.getJSONArray("data").size(), versions.toJSONString());
    assertEquals(1, versions.getJSONArray("data").getJSONObject(0).getIntValue("processState"));
    JSONObject page = call(get("/v1/titan/templates/findByConditions").param("processKey", key));
    assertEquals(1, page.getJSONObject("data").getJSONArray("content").size(), page.toJSONString());
    // the same key again is refused, and so is a BPMN whose process id is not the key
    assertFalse(call(post("/v1/titan/templates").contentType(MediaType.APPLICATION_JSON).content(template(key).toJSONString())).getBoolean("success"));
    // The key here is fresh and unused, so the mismatched process id "nomatch" is the only thing
    // that can make this create fail.
    JSONObject wrong = template("other" + System.nanoTime());
    wrong.put("processXml", bpmn("nomatch"));
    assertFalse(call(post("/v1/titan/templates").contentType(MediaType.APPLICATION_JSON).content(wrong.toJSONString())).getBoolean("success"));
  }

  @Test
  void instanceByKeyRunsToTheEnd() throws Exception {
    String key = publishedTemplate();
    // A unique form number, reused below to check that a second start with the same formNo under
    // this key is refused.
    String formNo = "F" + System.nanoTime();
    JSONObject started = call(post("/v1/titan/instances/startProcessByProcessKey").param("processKey", key)
        .param("formNo", formNo).param("formTitle", "请假单").contentType(MediaType.APPLICATION_JSON).content("{\"days\":2}"));
    assertTrue(started.getBoolean("success"), started.toJSONString());
    // Every later call in this test is addressed by this instance id.
    String processInstanceId = started.getJSONObject("data").getString("processInstanceId");
    // the same form number under the key is refused
    assertFalse(call(post("/v1/titan/instances/startProcessByProcessKey").param("processKey", key).param("formNo", formNo)
        .contentType(MediaType.APPLICATION_JSON).content("{}")).getBoolean("success"));

    JSONObject todo = call(get("/v1/titan/tasks/findMyTasksByConditions").param("processInstanceId", processInstanceId));
    assertTrue(todo.getBoolean("success"), todo.toJSONString());
    JSONArray tasks = todo.getJSONObject("data").getJSONArray("content");
    assertEquals(1, tasks.size(), todo.toJSONString());
    // The first to-do task is the start node, which the BPMN assigns through ${applicantUser}; the
    // test expects it on the user who started the instance.
    assertEquals("DEFAULT_START", tasks.getJSONObject(0).getString("taskDefinitionKey"));

    // submit the form (start task), then approve
    JSONObject submit = new JSONObject();
    submit.put("btn", "BTN_011");
    submit.put("processInstanceId", processInstanceId);
    // The submit body carries no taskId, so the test relies on the endpoint resolving the start
    // task from the instance alone.
    JSONObject submitted = call(post("/v1/titan/tasks/handleTask").contentType(MediaType.APPLICATION_JSON).content(submit.toJSONString()));
    assertTrue(submitted.getBoolean("success"), submitted.toJSONString());
    tasks = call(get("/v1/titan/tasks/findMyTasksByConditions").param("processInstanceId", processInstanceId)).getJSONObject("data").getJSONArray("content");
    // After submit the list is read again, and it should now hold the approve task, whose assignee
    // username:admin is the same user.
    assertEquals("approve", tasks.getJSONObject(0).getString("taskDefinitionKey"), tasks.toJSONString());

    JSONObject approve = new JSONObject();
    approve.put("btn", "BTN_001");
    approve.put("processInstanceId", processInstanceId);
    // Approval needs the id of the task just listed, unlike the submit above.
    approve.put("taskId", tasks.getJSONObject(0).getString("taskId"));
    approve.put("content", "同意");
    JSONObject approved = call(post("/v1/titan/tasks/handleTask").contentType(MediaType.APPLICATION_JSON).content(approve.toJSONString()));
    assertTrue(approved.getBoolean("success"), approved.toJSONString());

    JSONObject details = call(get("/v1/titan/instances/findDetailsByProcessInstanceId").param("processInstanceId", processInstanceId));
    // Once the last user task is approved the instance is expected to report processState 2.
    assertEquals(2, details.getJSONObject("data").getIntValue("processState"), details.toJSONString());
    JSONObject done = call(get("/v1/titan/tasks/findDoneByConditions").param("processKey", key));
    // Checked as at least one rather than an exact count, since both handled tasks of the instance
    // may appear in the done list.
    assertTrue(done.getJSONObject("data").getJSONArray("content").size() >= 1, done.toJSONString());
    JSONObject image = call(get("/v1/titan/instances/findImageInfoByProcessInstanceId").param("processInstanceId", processInstanceId));
    assertTrue(image.getBoolean("success"), image.toJSONString());
    // Two image nodes are expected, matching the two user tasks that have diagram shapes.
    assertEquals(2, image.getJSONObject("data").getJSONArray("imageNodes").size());
    JSONObject list = call(get("/v1/titan/instances/findByConditions").param("processKey", key));
    // Only one instance exists under the key, since the second start with the same form number was
    // refused.
    assertEquals(1, list.getJSONObject("data").getJSONArray("content").size(), list.toJSONString());
  }
}
