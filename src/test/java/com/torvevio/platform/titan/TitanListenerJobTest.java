/*
 * Checks titan listeners. The seeded ones are found by a name search. A script listener created
 * over the routes is bound, with a groovy script, to the approve node of a template whose XML
 * gains an execution listener on start. The script sets a process variable, so reading that
 * variable after the start task is submitted shows the listener ran. The test ends by showing that
 * the script listener can neither be switched off nor be edited to execute mode 0.
 */
package com.torvevio.platform.titan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.core.service.ScriptService;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/** Titan listeners over v1/titan/listeners: a script listener on the approval node runs when the process reaches it. */
class TitanListenerJobTest extends PlatformTestBase {

  /**
   * Stores the groovy script that the node's listener runs.
   */
  @Autowired
  private ScriptService scriptService;

  /** The two listeners listener-init.json seeds are listed with the program's own. */
  @Test
  void seededListenersAreListed() throws Exception {
    // "执行监听器示例" and "脚本执行监听器"
    JSONObject found = call(get("/v1/titan/listeners/findByConditions").param("name", "执行监听器"));
    // The name search matches the two seeded listeners by the part their names share.
    assertEquals(2, found.getJSONObject("data").getJSONArray("content").size(), found.toJSONString());
  }

  @Test
  void scriptListenerOnANode() throws Exception {
    JSONObject listener = new JSONObject();
    listener.put("name", "脚本" + System.nanoTime());
    listener.put("type", 1);
    // The proxy listener class, which the node's delegateExpression in the XML also names.
    listener.put("listenerClass", "com.torvevio.platform.titan.starter.listener.proxy.ExecutionProxyListener");
    listener.put("listenerEvent", "start");
    // Mode 1 is kept for this listener; the copy with 5 is refused on create, and the edit at the
    // end tries 0.
    listener.put("executeMode", 1);
    listener.put("state", 1);
    JSONObject created = call(post("/v1/titan/listeners").contentType(MediaType.APPLICATION_JSON).content(listener.toJSONString()));
    assertTrue(created.getBoolean("success"), created.toJSONString());
    String listenerId = created.getJSONObject("data").getString("id");
    // clone gives a separate body, so the valid listener stays unchanged for the edit at the end.
    JSONObject bad = listener.clone();
    bad.put("executeMode", 5);
    assertFalse(call(post("/v1/titan/listeners").contentType(MediaType.APPLICATION_JSON).content(bad.toJSONString())).getBoolean("success"));
    JSONObject found = call(get("/v1/titan/listeners/findByConditions").param("name", listener.getString("name")));
    assertEquals(1, found.getJSONObject("data").getJSONArray("content").size(), found.toJSONString());

    ScriptEntity script = new ScriptEntity();
    script.setName("titan" + System.nanoTime());
    script.setLanguage("groovy");
    script.setCreateAccount("admin");
    script.setModifyAccount("admin");
    // The script text is passed to create beside the entity; the returned script supplies the id
    // bound to the node.
    script = scriptService.create(script, "execution.setVariable('scripted', 'yes')");

    String key = "lsn" + System.nanoTime();
    JSONObject template = TitanProcessJobTest.template(key);
    // The approve user task of the generated BPMN is swapped for one with an execution listener on
    // start; the replace needs the exact tag text, or the XML keeps no listener.
    template.put("processXml", TitanProcessJobTest.bpmn(key).replace("<userTask id=\"approve\" name=\"审批\" flowable:assignee=\"username:admin\"/>",
        "<userTask id=\"approve\" name=\"审批\" flowable:assignee=\"username:admin\"><extensionElements>"
            + "<flowable:executionListener event=\"start\" delegateExpression=\"${ExecutionProxyListener}\"/></extensionElements></userTask>"));
    JSONObject templateListener = new JSONObject();
    templateListener.put("processListener", Collections.singletonMap("id", listenerId));
    templateListener.put("script", Collections.singletonMap("id", script.getId()));
    // targetId binds the listener and its script to the approve node.
    templateListener.put("targetId", "approve");
    template.put("processTemplateListeners", new JSONArray(Collections.singletonList(templateListener)));
    JSONObject made = call(post("/v1/titan/templates").contentType(MediaType.APPLICATION_JSON).content(template.toJSONString()));
    assertTrue(made.getBoolean("success"), made.toJSONString());
    assertTrue(call(post("/v1/titan/templates/deploy").param("id", made.getJSONObject("data").getString("id"))).getBoolean("success"));

    JSONObject started = call(post("/v1/titan/instances/startProcessByProcessKey").param("processKey", key)
        .param("formNo", "F" + System.nanoTime()).param("formTitle", "单").contentType(MediaType.APPLICATION_JSON).content("{}"));
    assertTrue(started.getBoolean("success"), started.toJSONString());
    String id = started.getJSONObject("data").getString("processInstanceId");
    JSONObject submit = new JSONObject();
    submit.put("btn", "BTN_011");
    submit.put("processInstanceId", id);
    // Submitting the start task moves the process to approve, whose start event fires the
    // listener.
    JSONObject submitted = call(post("/v1/titan/tasks/handleTask").contentType(MediaType.APPLICATION_JSON).content(submit.toJSONString()));
    assertTrue(submitted.getBoolean("success"), submitted.toJSONString());
    JSONObject variables = call(get("/v1/titan/instances/findVariablesByProcessInstanceId").param("processInstanceId", id));
    // The variable set by the groovy script shows the listener ran on the node.
    assertEquals("yes", variables.getJSONObject("data").getString("scripted"), variables.toJSONString());

    // a script listener is not switched off
    assertFalse(call(patch("/v1/titan/listeners/handleState").param("id", listenerId).param("state", "0")).getBoolean("success"));
    // nor edited into a plain one
    JSONObject edit = listener.clone();
    edit.put("id", listenerId);
    edit.put("executeMode", 0);
    // The edit carries the id and the project name of the listed listener along with executeMode
    // 0.
    edit.put("projectName", found.getJSONObject("data").getJSONArray("content").getJSONObject(0).getString("projectName"));
    assertFalse(call(patch("/v1/titan/listeners").contentType(MediaType.APPLICATION_JSON).content(edit.toJSONString())).getBoolean("success"));
  }
}
