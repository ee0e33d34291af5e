/*
 * Exercises starting titan processes bound to kuiper form templates. formTemplate makes a kuiper
 * static template, and published builds a titan template bound to it, deploys it and returns its
 * data. The first test starts from an existing kuiper form instance and checks that the process
 * keeps that instance, its form number, and a create activity found in the instance's details. The
 * second shows an undeployed template cannot start. It then starts by template id, which makes a
 * form instance of its own, and reads the variables and the image of the process waiting at its
 * start task.
 */
package com.torvevio.platform.titan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.kuiper.KuiperTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Titan instances over v1/titan/instances: a process of a kuiper form template is started from a
 * form instance made through kuiper's routes, or by the template's id; the image of a running
 * process shows its done and current nodes.
 */
class TitanInstanceJobTest extends KuiperTestBase {

  /** A kuiper static template with a layout, as kuiper's own tests build it; returns its id. */
  String formTemplate() throws Exception {
    // MODEL and staticTemplateWithLayout come from KuiperTestBase; the layout has one row with the
    // single column fileName, and only the id of the answer is kept.
    return staticTemplateWithLayout(MODEL, "t" + System.nanoTime(), "{\"rows\":[{\"cols\":[\"fileName\"]}]}").getString("id");
  }

  /** A published titan template on the kuiper form template; returns its data (id, processKey). */
  JSONObject published(String formTemplateId) throws Exception {
    // A fresh process key each call, so every published template is new.
    String key = "form" + System.nanoTime();
    JSONObject template = TitanProcessJobTest.template(key);
    // formType and formCreateType are set to 1, and formTemplateId names the kuiper template the
    // process shows.
    template.put("formType", 1);
    template.put("formTemplateId", formTemplateId);
    template.put("formCreateType", 1);
    // Every node shows the form under the visibility name create.
    for (Object node : template.getJSONArray("processTemplateNodes")) {
      ((JSONObject) node).put("formVisibilityName", "create");
    }
    JSONObject created = call(post("/v1/titan/templates").contentType(MediaType.APPLICATION_JSON).content(template.toJSONString()));
    assertTrue(created.getBoolean("success"), created.toJSONString());
    // Deployed here so each caller gets a template that can start; the data returned is that of
    // the created template, not the deploy answer.
    assertTrue(call(post("/v1/titan/templates/deploy").param("id", created.getJSONObject("data").getString("id"))).getBoolean("success"));
    return created.getJSONObject("data");
  }

  @Test
  void startFromAFormInstance() throws Exception {
    String formTemplateId = formTemplate();
    String key = published(formTemplateId).getString("processKey");
    // A kuiper form instance is made first so the process has one to start from.
    JSONObject form = call(post("/v1/kuiper/instances").param("templateId", formTemplateId).param("taskCode", "T" + System.nanoTime()));
    assertTrue(form.getBooleanValue("success"), form.toJSONString());
    String formInstanceId = form.getJSONObject("data").getString("id");
    String formNo = "F" + System.nanoTime();

    // a form instance that does not exist is refused
    assertFalse(call(post("/v1/titan/instances/startProcessByFromInstance").param("processKey", key).param("formInstanceId", "no-such")
        .param("formNo", formNo).contentType(MediaType.APPLICATION_JSON).content("{}")).getBoolean("success"));
    // The real start passes the existing form instance, a form number and a title, with an empty
    // JSON body.
    JSONObject started = call(post("/v1/titan/instances/startProcessByFromInstance").param("processKey", key)
        .param("formInstanceId", formInstanceId).param("formNo", formNo).param("formTitle", "表单单")
        .contentType(MediaType.APPLICATION_JSON).content("{}"));
    assertTrue(started.getBoolean("success"), started.toJSONString());
    String processInstanceId = started.getJSONObject("data").getString("processInstanceId");

    JSONObject details = call(get("/v1/titan/instances/findDetailsByProcessInstanceId").param("processInstanceId", processInstanceId));
    JSONObject instance = details.getJSONObject("data");
    // The process instance keeps the form instance and number it was started with.
    assertEquals(formInstanceId, instance.getString("formInstanceId"), details.toJSONString());
    assertEquals(formNo, instance.getString("formNo"));
    // the create activity is one of that form instance
    JSONObject activities = call(get("/v1/kuiper/instances/findDetailsById").param("instanceId", formInstanceId));
    // Checked on the raw text of the form instance details: the create activity id must appear
    // somewhere in it.
    assertTrue(activities.toJSONString().contains(instance.getString("formCreateActivityId")), activities.toJSONString());
    JSONObject task = call(get("/v1/titan/tasks/findMyTasksByConditions").param("processInstanceId", processInstanceId));
    // The first listed task is the start node's, since nothing has been submitted yet.
    assertEquals("DEFAULT_START", task.getJSONObject("data").getJSONArray("content").getJSONObject(0).getString("taskDefinitionKey"), task.toJSONString());
  }

  @Test
  void startByTemplateIdAndItsImage() throws Exception {
    String formTemplateId = formTemplate();
    String key = "byid" + System.nanoTime();
    // A draft that is created but never deployed, used only for the refusal below.
    JSONObject draft = call(post("/v1/titan/templates").contentType(MediaType.APPLICATION_JSON).content(TitanProcessJobTest.template(key).toJSONString()));
    assertTrue(draft.getBoolean("success"), draft.toJSONString());
    // a template not yet published does not start
    assertFalse(call(post("/v1/titan/instances/startProcess").param("processTemplateId", draft.getJSONObject("data").getString("id"))
        .contentType(MediaType.APPLICATION_JSON).content("{}")).getBoolean("success"));

    // a form-template process started by id makes its own form instance
    JSONObject template = published(formTemplateId);
    String templateId = template.getString("id");
    JSONObject started = call(post("/v1/titan/instances/startProcess").param("processTemplateId", templateId)
        .contentType(MediaType.APPLICATION_JSON).content("{\"days\":3}"));
    assertTrue(started.getBoolean("success"), started.toJSONString());
    JSONObject instance = started.getJSONObject("data");
    String processInstanceId = instance.getString("processInstanceId");
    assertNotNull(instance.getString("formInstanceId"), instance.toJSONString());
    // No form number was passed here, and the started instance's form number equals its new form
    // instance id.
    assertEquals(instance.getString("formInstanceId"), instance.getString("formNo"));
    JSONObject form = call(get("/v1/kuiper/instances/findDetailsById").param("instanceId", instance.getString("formInstanceId")));
    // The form instance made by the start belongs to the kuiper template the titan template is
    // bound to.
    assertEquals(formTemplateId, form.getJSONObject("data").getJSONObject("template").getString("id"), form.toJSONString());
    assertEquals(3, call(get("/v1/titan/instances/findVariablesByProcessInstanceId").param("processInstanceId", processInstanceId))
        .getJSONObject("data").getIntValue("days"));

    // the image while the start task waits: DEFAULT_START is current, no node is done yet
    JSONObject image = call(get("/v1/titan/instances/findImageInfoByProcessInstanceId").param("processInstanceId", processInstanceId));
    assertTrue(image.getBoolean("success"), image.toJSONString());
    JSONObject vo = image.getJSONObject("data");
    assertEquals("DEFAULT_START", vo.getString("highLightedActivities"), vo.toJSONString());
    // The image carries the process XML, which contains the template's process key.
    assertTrue(vo.getString("processXml").contains(template.getString("processKey")));
    JSONArray nodes = vo.getJSONArray("imageNodes");
    // Two image nodes are expected, one per node of the template.
    assertEquals(2, nodes.size());
    for (int i = 0; i < nodes.size(); i++) {
      JSONObject node = nodes.getJSONObject(i);
      String id = node.getJSONObject("node").getString("processNodeId");
      // Nothing is done yet, so every node is expected with state 0.
      assertEquals(0, node.getIntValue("state"), node.toJSONString());
      // The start node is expected at x 100 and the other at 250; only the start node has the
      // assignment username:admin.
      assertEquals("DEFAULT_START".equals(id) ? 100 : 250, node.getIntValue("x"), node.toJSONString());
      assertEquals("DEFAULT_START".equals(id) ? "username:admin" : null, node.getString("assignments"), node.toJSONString());
    }
  }
}
