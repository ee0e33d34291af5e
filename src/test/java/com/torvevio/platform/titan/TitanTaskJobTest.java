/*
 * Drives task actions between admin and a newly created account through the handleTask endpoint,
 * plus the transfer and carbon-copy endpoints. published builds a three-node template (start,
 * first with admin, second with the given account), optionally with a gateway, then creates and
 * deploys it. submitted starts an instance and submits the start node, leaving the task on first.
 * Each test then acts through handle as one account and checks the result with task, which lists
 * that account's to-do task. State goes only through the server; the helpers share nothing but the
 * keys and ids they pass along.
 */
package com.torvevio.platform.titan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Titan tasks across two users over v1/titan/tasks: a process of the start node, a first approval
 * of admin and a second of a new user is rejected, sent back, transferred, withdrawn, copied,
 * cancelled and stopped.
 */
class TitanTaskJobTest extends PlatformTestBase {

  /**
   * User task ids in flow order; the index sets each diagram shape's id and x position, and the
   * same ids drive the node entries in published.
   */
  static final String[] NODES = {"DEFAULT_START", "first", "second"};

  /**
   * The second parameter is the account put into the second task's assignee as username:<account>;
   * first is fixed to admin and DEFAULT_START to ${applicantUser}.
   */
  static String bpmn(String key, String second) {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
        + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:flowable=\"http://flowable.org/bpmn\""
        + " xmlns:bpmndi=\"http://www.omg.org/spec/BPMN/20100524/DI\" xmlns:omgdc=\"http://www.omg.org/spec/DD/20100524/DC\""
        + " targetNamespace=\"titan\"><process id=\"" + key + "\" name=\"" + key + "\" isExecutable=\"true\">"
        + "<startEvent id=\"start\"/>"
        + "<sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"DEFAULT_START\"/>"
        + "<userTask id=\"DEFAULT_START\" name=\"发起\" flowable:assignee=\"${applicantUser}\"/>"
        + "<sequenceFlow id=\"f2\" sourceRef=\"DEFAULT_START\" targetRef=\"first\"/>"
        + "<userTask id=\"first\" name=\"初审\" flowable:assignee=\"username:admin\"/>"
        + "<sequenceFlow id=\"f3\" sourceRef=\"first\" targetRef=\"second\"/>"
        + "<userTask id=\"second\" name=\"复审\" flowable:assignee=\"username:" + second + "\"/>"
        + "<sequenceFlow id=\"f4\" sourceRef=\"second\" targetRef=\"end\"/>"
        + "<endEvent id=\"end\"/></process>"
        + "<bpmndi:BPMNDiagram id=\"d\"><bpmndi:BPMNPlane id=\"p\" bpmnElement=\"" + key + "\">");
    for (int i = 0; i < NODES.length; i++) {
      // x is 100 + 150 * i, so the three shapes sit at 100, 250 and 400.
      xml.append("<bpmndi:BPMNShape id=\"s" + i + "\" bpmnElement=\"" + NODES[i] + "\"><omgdc:Bounds x=\"" + (100 + 150 * i)
          + "\" y=\"50\" width=\"100\" height=\"80\"/></bpmndi:BPMNShape>");
    }
    return xml.append("</bpmndi:BPMNPlane></bpmndi:BPMNDiagram></definitions>").toString();
  }

  /** Publishes a template of the three nodes, the second approved by the given account. */
  String published(String second) throws Exception {
    return published(second, false);
  }

  /** With loop, a gateway after the second node leads to the end or (never taken) back to the first. */
  String published(String second, boolean loop) throws Exception {
    String key = "task" + System.nanoTime();
    JSONObject template = TitanProcessJobTest.template(key);
    // In the plain XML only sequence flow f4 ends in targetRef="end"/>, so the replace reroutes
    // the second node into gateway "again". Its default flow f5 goes to end, and f6 leads back to
    // first under a ${false} condition.
    template.put("processXml", !loop ? bpmn(key, second) : bpmn(key, second).replace("targetRef=\"end\"/>",
        "targetRef=\"again\"/><exclusiveGateway id=\"again\" default=\"f5\"/>"
            + "<sequenceFlow id=\"f5\" sourceRef=\"again\" targetRef=\"end\"/><sequenceFlow id=\"f6\" sourceRef=\"again\""
            + " targetRef=\"first\"><conditionExpression>${false}</conditionExpression></sequenceFlow>"));
    JSONArray nodes = new JSONArray();
    for (String id : NODES) {
      JSONObject node = new JSONObject();
      node.put("processNodeId", id);
      node.put("processNodeName", id);
      // Only first is flagged canBack; the back test expects a return to DEFAULT_START to be
      // refused and a return to first to succeed.
      node.put("canBack", "first".equals(id));
      JSONObject assignment = new JSONObject();
      assignment.put("type", 0);
      JSONObject variable = new JSONObject();
      variable.put("name", id + "_approver");
      // The approver variables mirror the assignees in the XML: second gets the given account and
      // the other two nodes get admin.
      variable.put("value", "username:" + ("second".equals(id) ? second : "admin"));
      assignment.put("variables", new JSONArray(Collections.singletonList(variable)));
      node.put("assignment", assignment);
      nodes.add(node);
    }
    template.put("processTemplateNodes", nodes);
    JSONObject created = call(post("/v1/titan/templates").contentType(MediaType.APPLICATION_JSON).content(template.toJSONString()));
    assertTrue(created.getBoolean("success"), created.toJSONString());
    JSONObject deployed = call(post("/v1/titan/templates/deploy").param("id", created.getJSONObject("data").getString("id")));
    assertTrue(deployed.getBoolean("success"), deployed.toJSONString());
    return key;
  }

  String newAccount() throws Exception {
    // Takes microseconds modulo 10^9 for a short unique name; for example nanoTime
    // 123456789012345678 gives 123456789012345 microseconds, remainder 789012345, and the account
    // tt789012345.
    String account = "tt" + (System.nanoTime() / 1000) % 1000000000L;
    JSONObject made = call(post("/v1/nebula/users").contentType(MediaType.APPLICATION_JSON).content("{\"account\":\"" + account
        + "\",\"userName\":\"titan " + account + "\",\"password\":\"secret1\",\"phone\":\"13" + account.substring(account.length() - 9) + "\"}"));
    assertTrue(made.getBoolean("success"), made.toJSONString());
    return account;
  }

  /** Started and submitted by admin: the task is now on "first". */
  String submitted(String key) throws Exception {
    JSONObject started = call(post("/v1/titan/instances/startProcessByProcessKey").param("processKey", key)
        .param("formNo", "F" + System.nanoTime()).param("formTitle", "单").contentType(MediaType.APPLICATION_JSON).content("{}"));
    assertTrue(started.getBoolean("success"), started.toJSONString());
    String id = started.getJSONObject("data").getString("processInstanceId");
    // The start node is submitted by admin without a taskId, the same way TitanProcessJobTest
    // submits it.
    assertTrue(handle("admin", "BTN_011", id, null, null).getBoolean("success"));
    return id;
  }

  JSONObject handle(String account, String btn, String processInstanceId, String taskId, JSONObject more) throws Exception {
    // A passed object is modified in place and gains btn, processInstanceId and taskId. With
    // fastjson's defaults a null taskId is left out of the serialized body.
    JSONObject model = more == null ? new JSONObject() : more;
    model.put("btn", btn);
    model.put("processInstanceId", processInstanceId);
    model.put("taskId", taskId);
    return callAs(account, post("/v1/titan/tasks/handleTask").contentType(MediaType.APPLICATION_JSON).content(model.toJSONString()));
  }

  /** The one to-do task of the account in the instance, null if none. */
  JSONObject task(String account, String processInstanceId) throws Exception {
    JSONObject todo = callAs(account, get("/v1/titan/tasks/findMyTasksByConditions").param("processInstanceId", processInstanceId));
    assertTrue(todo.getBoolean("success"), todo.toJSONString());
    JSONArray content = todo.getJSONObject("data").getJSONArray("content");
    // Only the first entry is returned, so the tests rely on an account holding at most one to-do
    // task per instance.
    return content.isEmpty() ? null : content.getJSONObject(0);
  }

  int state(String processInstanceId) throws Exception {
    // Reads the instance's processState, which cancelAndStopInstances compares between a cancelled
    // and a stopped instance.
    return call(get("/v1/titan/instances/findDetailsByProcessInstanceId").param("processInstanceId", processInstanceId))
        .getJSONObject("data").getIntValue("processState");
  }

  /**
   * Builds the comment body that the approve, reject, back, cancel and stop calls send as content.
   */
  static JSONObject content(String text) {
    JSONObject model = new JSONObject();
    model.put("content", text);
    return model;
  }

  @Test
  void rejectGoesBackToTheApplicant() throws Exception {
    String bob = newAccount();
    String id = submitted(published(bob));
    String first = task("admin", id).getString("taskId");
    // Admin approves first, moving the instance to second, which is assigned to the new account.
    assertTrue(handle("admin", "BTN_001", id, first, content("同意")).getBoolean("success"));
    JSONObject second = task(bob, id);
    assertEquals("second", second.getString("taskDefinitionKey"));
    // Admin must hold no to-do task on second, which shows the assignee from the template took
    // effect.
    assertTrue(task("admin", id) == null || !"second".equals(task("admin", id).getString("taskDefinitionKey")));
    // admin may not handle bob's task, and a reject needs its content
    assertFalse(handle("admin", "BTN_002", id, second.getString("taskId"), content("不行")).getBoolean("success"));
    assertFalse(handle(bob, "BTN_002", id, second.getString("taskId"), null).getBoolean("success"));
    JSONObject rejected = handle(bob, "BTN_002", id, second.getString("taskId"), content("不行"));
    assertTrue(rejected.getBoolean("success"), rejected.toJSONString());
    // After the reject the task returns to the start node, which is assigned to admin as the
    // applicant.
    assertEquals("DEFAULT_START", task("admin", id).getString("taskDefinitionKey"));
    JSONObject done = callAs(bob, get("/v1/titan/tasks/findDoneByConditions"));
    // The rejected task counts among the new account's done tasks.
    assertTrue(done.getJSONObject("data").getJSONArray("content").size() >= 1, done.toJSONString());
  }

  @Test
  void backToTheFirstNode() throws Exception {
    String bob = newAccount();
    String id = submitted(published(bob));
    assertTrue(handle("admin", "BTN_001", id, task("admin", id).getString("taskId"), content("同意")).getBoolean("success"));
    String second = task(bob, id).getString("taskId");
    // Only the success of listing backable nodes is checked; the targets are tested by the two
    // sends below.
    JSONObject backable = callAs(bob, get("/v1/titan/tasks/findBackableNodes").param("processInstanceId", id));
    assertTrue(backable.getBoolean("success"), backable.toJSONString());
    JSONObject toStart = content("退回");
    toStart.put("targetActivitiId", "DEFAULT_START");
    // Sending back to DEFAULT_START, a node without canBack, is expected to fail.
    assertFalse(handle(bob, "BTN_003", id, second, toStart).getBoolean("success"));
    JSONObject toFirst = content("退回");
    toFirst.put("targetActivitiId", "first");
    JSONObject back = handle(bob, "BTN_003", id, second, toFirst);
    assertTrue(back.getBoolean("success"), back.toJSONString());
    assertEquals("first", task("admin", id).getString("taskDefinitionKey"));
    // Once sent back, the new account no longer holds a task in the instance.
    assertEquals(null, task(bob, id));
  }

  @Test
  void backOnALoopedProcess() throws Exception {
    String bob = newAccount();
    // With the gateway variant, the test checks that sending back to first still works when first
    // is also reachable through a gateway flow.
    String id = submitted(published(bob, true));
    assertTrue(handle("admin", "BTN_001", id, task("admin", id).getString("taskId"), content("同意")).getBoolean("success"));
    JSONObject toFirst = content("退回");
    toFirst.put("targetActivitiId", "first");
    JSONObject back = handle(bob, "BTN_003", id, task(bob, id).getString("taskId"), toFirst);
    assertTrue(back.getBoolean("success"), back.toJSONString());
    assertEquals("first", task("admin", id).getString("taskDefinitionKey"));
  }

  @Test
  void transferToAnotherUser() throws Exception {
    String bob = newAccount();
    String id = submitted(published(bob));
    String first = task("admin", id).getString("taskId");
    // Transferring to username:admin, the task's current assignee, is expected to be refused.
    assertFalse(call(post("/v1/titan/tasks/handleTransferAssignee").param("taskId", first).param("targetAssignment", "username:admin")).getBoolean("success"));
    JSONObject moved = call(post("/v1/titan/tasks/handleTransferAssignee").param("taskId", first).param("targetAssignment", "username:" + bob).param("content", "请办"));
    assertTrue(moved.getBoolean("success"), moved.toJSONString());
    assertEquals("first", task(bob, id).getString("taskDefinitionKey"));
    // After the transfer the task on first belongs only to the new account.
    assertEquals(null, task("admin", id));
  }

  @Test
  void withdrawAfterApproval() throws Exception {
    String bob = newAccount();
    String id = submitted(published(bob));
    assertTrue(handle("admin", "BTN_001", id, task("admin", id).getString("taskId"), content("同意")).getBoolean("success"));
    JSONObject toStart = new JSONObject();
    toStart.put("activityId", "DEFAULT_START");
    // Withdraw names the node to take back with activityId; DEFAULT_START is refused, while first,
    // the node admin just approved, is accepted below.
    assertFalse(handle("admin", "BTN_004", id, null, toStart).getBoolean("success"));
    JSONObject toFirst = new JSONObject();
    toFirst.put("activityId", "first");
    JSONObject retrieved = handle("admin", "BTN_004", id, null, toFirst);
    assertTrue(retrieved.getBoolean("success"), retrieved.toJSONString());
    assertEquals("first", task("admin", id).getString("taskDefinitionKey"));
    // Withdrawing from first pulls the pending second task away from the new account.
    assertEquals(null, task(bob, id));
  }

  @Test
  void carbonCopyToAnotherUser() throws Exception {
    String bob = newAccount();
    String id = submitted(published(bob));
    String first = task("admin", id).getString("taskId");
    // An empty list of assignments is refused.
    assertFalse(call(post("/v1/titan/tasks/handleCarbonCopy").param("taskId", first).contentType(MediaType.APPLICATION_JSON).content("[]")).getBoolean("success"));
    JSONObject copied = call(post("/v1/titan/tasks/handleCarbonCopy").param("taskId", first).contentType(MediaType.APPLICATION_JSON)
        .content(JSON.toJSONString(Collections.singletonList("username:" + bob))));
    assertTrue(copied.getBoolean("success"), copied.toJSONString());
    // One copy is expected per assignment in the list.
    assertEquals(1, copied.getJSONArray("data").size(), copied.toJSONString());
  }

  @Test
  void cancelAndStopInstances() throws Exception {
    String bob = newAccount();
    String key = published(bob);
    String cancelled = submitted(key);
    // only the applicant cancels
    assertFalse(handle(bob, "BTN_012", cancelled, null, content("撤销")).getBoolean("success"));
    // The applicant cancels without a taskId, while stop below names the current task.
    JSONObject cancel = handle("admin", "BTN_012", cancelled, null, content("撤销"));
    assertTrue(cancel.getBoolean("success"), cancel.toJSONString());
    String stopped = submitted(key);
    JSONObject stop = handle("admin", "BTN_013", stopped, task("admin", stopped).getString("taskId"), content("终止"));
    assertTrue(stop.getBoolean("success"), stop.toJSONString());
    // The two instances are expected to end in different processState values.
    assertTrue(state(cancelled) != state(stopped));
    assertEquals(null, task("admin", stopped));
    JSONObject list = call(get("/v1/titan/instances/findByConditions").param("processKey", key));
    // Both instances started under the key are listed, whichever way they ended.
    assertEquals(2, list.getJSONObject("data").getJSONArray("content").size(), list.toJSONString());
    // Looks up an instance by the form number of the first listed entry; that number was generated
    // in submitted.
    JSONObject byFormNo = call(get("/v1/titan/instances/findByFormNo").param("formNo", list.getJSONObject("data").getJSONArray("content").getJSONObject(0).getString("formNo")));
    assertTrue(byFormNo.getBoolean("success"), byFormNo.toJSONString());
  }
}
