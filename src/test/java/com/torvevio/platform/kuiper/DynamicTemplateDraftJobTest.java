/*
 * Drives one dynamic-template draft through its whole life over HTTP. The draft is created with
 * its JSON as the request body, and that JSON is read back. The name and JSON are then patched,
 * and the details and a page filtered by table name are checked. A second draft of the same code
 * is refused, and after deletion, reading the JSON reports failure. The nanoTime suffix gives code
 * and table name fresh values on each run, which lets the page by table name expect exactly one
 * draft.
 */
package com.torvevio.platform.kuiper;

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

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Drafts of dynamic templates: the draft row with its JSON kept as a file, updated, paged by table
 * name and deleted; a second draft of the same code is refused.
 */
class DynamicTemplateDraftJobTest extends PlatformTestBase {

  @Test
  void draftCreateReadUpdateDelete() throws Exception {
    String suffix = String.valueOf(System.nanoTime());
    JSONObject created = call(post("/v1/kuiper/dynamicTemplateDrafts").param("code", "draft" + suffix).param("name", "draft")
        .param("tableName", "t_draft" + suffix).param("cversion", "1.0")
        .contentType(MediaType.APPLICATION_JSON).content("{\"fields\":[\"a\"]}"));
    assertTrue(created.getBooleanValue("success"), created.toJSONString());
    String id = created.getJSONObject("data").getString("id");
    // The stored JSON is compared as text with the body that was sent, so it has to come back
    // character for character, not just as equal JSON.
    assertEquals("{\"fields\":[\"a\"]}", call(get("/v1/kuiper/dynamicTemplateDrafts/findJsonById").param("id", id)).getString("data"));

    // Only the id, the name and a new body are sent, with no code, which is why the details below
    // also check that the code kept its created value.
    JSONObject updated = call(patch("/v1/kuiper/dynamicTemplateDrafts").param("id", id).param("name", "draft two")
        .contentType(MediaType.APPLICATION_JSON).content("{\"fields\":[\"a\",\"b\"]}"));
    assertTrue(updated.getBooleanValue("success"), updated.toJSONString());
    assertEquals("{\"fields\":[\"a\",\"b\"]}", call(get("/v1/kuiper/dynamicTemplateDrafts/findJsonById").param("id", id)).getString("data"));
    JSONObject details = call(get("/v1/kuiper/dynamicTemplateDrafts/findDetailsById").param("id", id)).getJSONObject("data");
    assertEquals("draft two", details.getString("name"));
    assertEquals("draft" + suffix, details.getString("code"));

    JSONArray page = call(get("/v1/kuiper/dynamicTemplateDrafts/findByConditions").param("tableName", "t_draft" + suffix))
        .getJSONObject("data").getJSONArray("content");
    // The table name carries this run's suffix, so any count other than one means the filter or
    // the creation went wrong.
    assertEquals(1, page.size(), page.toJSONString());

    // one draft per code
    JSONObject twice = call(post("/v1/kuiper/dynamicTemplateDrafts").param("code", "draft" + suffix).param("name", "again")
        .param("tableName", "t_other" + suffix).param("cversion", "1.0")
        .contentType(MediaType.APPLICATION_JSON).content("{}"));
    // The second request uses another table name, so the refusal can only come from the repeated
    // code.
    assertFalse(twice.getBooleanValue("success"));
    assertTrue(twice.getString("errorMsg").contains("草稿已存在"), twice.toJSONString());

    assertTrue(call(delete("/v1/kuiper/dynamicTemplateDrafts/" + id)).getBooleanValue("success"));
    // Once the draft is deleted, reading its JSON answers with success false rather than empty
    // data.
    assertFalse(call(get("/v1/kuiper/dynamicTemplateDrafts/findJsonById").param("id", id)).getBooleanValue("success"));
  }
}
