/*
 * Covers the per-instance side endpoints of Titan (attachments, messages and operate records) and
 * the check runs of a template. The started helper creates and deploys a template from
 * TitanProcessJobTest.template, starts an instance and submits its start task, keeping the
 * template id in a field for later use. Each test calls started first and then posts to and reads
 * from the side endpoints, also asserting the refusals for incomplete input.
 */
package com.torvevio.platform.titan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** Titan attachments, messages and operate records of an instance, and the dry-run checks of a template. */
class TitanRecordJobTest extends PlatformTestBase {

  /**
   * Set by started(), so any test that reads it must call started() first; JUnit's default
   * lifecycle gives each test method a fresh instance, so nothing carries over between tests.
   */
  String templateId;

  /**
   * Returns the id of an instance whose start task has been submitted with BTN_011 and no taskId,
   * the same submit used in TitanProcessJobTest.
   */
  String started() throws Exception {
    String key = "rec" + System.nanoTime();
    JSONObject created = call(post("/v1/titan/templates").contentType(MediaType.APPLICATION_JSON)
        .content(TitanProcessJobTest.template(key).toJSONString()));
    assertTrue(created.getBoolean("success"), created.toJSONString());
    templateId = created.getJSONObject("data").getString("id");
    assertTrue(call(post("/v1/titan/templates/deploy").param("id", templateId)).getBoolean("success"));
    JSONObject started = call(post("/v1/titan/instances/startProcessByProcessKey").param("processKey", key)
        .param("formNo", "F" + System.nanoTime()).param("formTitle", "单").contentType(MediaType.APPLICATION_JSON).content("{}"));
    assertTrue(started.getBoolean("success"), started.toJSONString());
    String id = started.getJSONObject("data").getString("processInstanceId");
    JSONObject submit = new JSONObject();
    submit.put("btn", "BTN_011");
    submit.put("processInstanceId", id);
    assertTrue(call(post("/v1/titan/tasks/handleTask").contentType(MediaType.APPLICATION_JSON).content(submit.toJSONString())).getBoolean("success"));
    return id;
  }

  @Test
  void attachmentsMessagesAndRecords() throws Exception {
    String id = started();
    JSONObject added = call(post("/v1/titan/instance/attachments").param("processInstanceId", id).contentType(MediaType.APPLICATION_JSON)
        .content("[{\"fileName\":\"a.txt\",\"originalFileName\":\"a.txt\",\"relativeLocal\":\"/titan/a\"},"
            + "{\"fileName\":\"b.txt\",\"originalFileName\":\"b.txt\",\"relativeLocal\":\"/titan/b\"}]"));
    assertTrue(added.getBoolean("success"), added.toJSONString());
    // Both entries of the array are saved, and the response lists them, each with its own id.
    assertEquals(2, added.getJSONArray("data").size(), added.toJSONString());
    // An entry with only a fileName, lacking originalFileName and relativeLocal, is expected to be
    // refused.
    assertFalse(call(post("/v1/titan/instance/attachments").param("processInstanceId", id).contentType(MediaType.APPLICATION_JSON)
        .content("[{\"fileName\":\"c.txt\"}]")).getBoolean("success"));
    // Deletes the first attachment just saved, by the id from the add response.
    JSONObject removed = call(delete("/v1/titan/instance/attachments/deleteById").param("id", added.getJSONArray("data").getJSONObject(0).getString("id")));
    assertTrue(removed.getBoolean("success"), removed.toJSONString());

    for (String text : new String[] {"请尽快", "已催"}) {
      // Each message names its instance through a nested processInstance object rather than a
      // request parameter.
      JSONObject msg = call(post("/v1/titan/instance/msgs").contentType(MediaType.APPLICATION_JSON)
          .content("{\"msg\":\"" + text + "\",\"processInstance\":{\"processInstanceId\":\"" + id + "\"}}"));
      assertTrue(msg.getBoolean("success"), msg.toJSONString());
    }
    // An empty msg text is refused, so it must not add to the count read below.
    assertFalse(call(post("/v1/titan/instance/msgs").contentType(MediaType.APPLICATION_JSON)
        .content("{\"msg\":\"\",\"processInstance\":{\"processInstanceId\":\"" + id + "\"}}")).getBoolean("success"));
    JSONObject msgs = call(get("/v1/titan/instance/msgs/findByProcessInstanceId").param("processInstanceId", id));
    assertEquals(3, msgs.getJSONArray("data").size(), msgs.toJSONString()); // and the submit's own

    JSONObject records = call(get("/v1/titan/instance/records/findDetailsByProcessInstanceId").param("processInstanceId", id));
    assertTrue(records.getBoolean("success"), records.toJSONString());
    // At least one record is expected, since the start task was already submitted in started().
    assertTrue(records.getJSONArray("data").size() >= 1, records.toJSONString());
  }

  @Test
  void checksOfATemplate() throws Exception {
    started();
    // A check run takes the template id, an assignment string and a JSON body of variables, here
    // the same days value used when starting instances.
    JSONObject checked = call(post("/v1/titan/process/checks").param("templateId", templateId).param("assignment", "username:admin")
        .contentType(MediaType.APPLICATION_JSON).content("{\"days\":2}"));
    assertTrue(checked.getBoolean("success"), checked.toJSONString());
    String recordId = checked.getJSONObject("data").getString("id");
    JSONObject list = call(get("/v1/titan/process/checks/findByTemplateId").param("templateId", templateId));
    assertTrue(list.getBoolean("success"), list.toJSONString());
    // The template was created within this test, so exactly one check record is expected under its
    // id.
    assertEquals(1, list.getJSONArray("data").size(), list.toJSONString());
    JSONObject detail = call(get("/v1/titan/process/checks/findDetailById").param("id", recordId));
    assertTrue(detail.getBoolean("success"), detail.toJSONString());
    // A template id that matches nothing is refused.
    assertFalse(call(post("/v1/titan/process/checks").param("templateId", "nosuch").param("assignment", "username:admin")
        .contentType(MediaType.APPLICATION_JSON).content("{}")).getBoolean("success"));
  }
}
