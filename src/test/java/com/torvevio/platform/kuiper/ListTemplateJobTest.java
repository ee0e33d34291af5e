/*
 * Checks list templates through their routes. Templates imported at start-up must exist for every
 * constant of both import enums. The first version of a new code must become its default version.
 * Layout content must be readable by id and through the default version. An update must not move a
 * template onto another template's code and version, and a template without a name must be
 * refused. Codes come from System.nanoTime, so each run works on templates of its own.
 */
package com.torvevio.platform.kuiper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.kuiper.starter.common.enums.FormTemplateImportEnum;
import com.torvevio.platform.kuiper.starter.common.enums.ListTemplateImportEnum;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * List templates /v1/kuiper/listTemplates: created as the default version of their code, with a
 * layout content kept as a venus file.
 */
class ListTemplateJobTest extends PlatformTestBase {

  /**
   * Builds the smallest body with a name derived from the code and returns the answer unchecked,
   * so callers can assert either success or refusal.
   */
  private JSONObject create(String code, String cversion) throws Exception {
    JSONObject listTemplate = new JSONObject();
    listTemplate.put("code", code);
    listTemplate.put("cversion", cversion);
    listTemplate.put("name", "list " + code);
    return call(post("/v1/kuiper/listTemplates").contentType(MediaType.APPLICATION_JSON).content(listTemplate.toJSONString()));
  }

  @Test
  void startUpTemplatesImported() throws Exception {
    // Each ListTemplateImportEnum constant must find at least one template by its code; the
    // constant is added to the message to show which one is missing.
    for (ListTemplateImportEnum each : ListTemplateImportEnum.values()) {
      JSONObject found = call(get("/v1/kuiper/listTemplates/findByConditions").param("code", each.getCode()));
      assertFalse(found.getJSONObject("data").getJSONArray("content").isEmpty(), each + " " + found.toJSONString());
    }
    // the Excel of the user list is the download of its import button
    JSONObject users = call(get("/v1/kuiper/listTemplates/findContentByCodeAndCversion").param("code", "user_manage").param("cversion", "1.0"));
    assertTrue(users.toJSONString().contains("downloadTemplate"), users.toJSONString());
    // Form templates imported at start-up are looked up in version 1.0, and their code and name
    // must equal the constant's code and des.
    for (FormTemplateImportEnum each : FormTemplateImportEnum.values()) {
      JSONObject found = call(get("/v1/kuiper/templates/findDetailsByCodeAndVersion").param("code", each.getCode()).param("version", "1.0"));
      assertEquals(each.getCode(), found.getJSONObject("data").getString("code"), each + " " + found.toJSONString());
      assertEquals(each.getDes(), found.getJSONObject("data").getString("name"), each + " " + found.toJSONString());
    }
  }

  @Test
  void listTemplatesWithLayoutContent() throws Exception {
    String code = "lt" + System.nanoTime();
    JSONObject first = create(code, "1.0");
    assertTrue(first.getBooleanValue("success"), first.toJSONString());
    String id = first.getJSONObject("data").getString("id");
    // This is the first template of a fresh code, so it has to be marked as the default version.
    assertTrue(first.getJSONObject("data").getBooleanValue("defaultVersion"), first.toJSONString());
    // A second code with the same version 1.0 is accepted, so versions only clash within one code.
    JSONObject second = create(code + "b", "1.0");
    assertTrue(second.getBooleanValue("success"), second.toJSONString());

    JSONObject content = new JSONObject();
    content.put("columns", "name,code");
    JSONObject updated = call(patch("/v1/kuiper/listTemplates/updateContentById").param("id", id)
        .contentType(MediaType.APPLICATION_JSON).content(content.toJSONString()));
    assertTrue(updated.getBooleanValue("success"), updated.toJSONString());
    JSONObject read = call(get("/v1/kuiper/listTemplates/findConentById").param("id", id));
    assertEquals("name,code", read.getJSONObject("data").getString("columns"), read.toJSONString());
    // The first template is the default of its code, so the content found through the code equals
    // the content saved by id.
    JSONObject byDefault = call(get("/v1/kuiper/listTemplates/findDefaultContentByCode").param("code", code));
    assertEquals("name,code", byDefault.getJSONObject("data").getString("columns"), byDefault.toJSONString());

    // findByCode answers an array; its first element must be the template created for that code.
    JSONObject byCode = call(get("/v1/kuiper/listTemplates/findByCode").param("code", code + "b"));
    assertEquals(second.getJSONObject("data").getString("id"), byCode.getJSONArray("data").getJSONObject(0).getString("id"), byCode.toJSONString());
  }

  @Test
  void updateToTheCodeAndVersionOfAnotherTemplateIsRefused() throws Exception {
    String code = "lt" + System.nanoTime();
    assertTrue(create(code, "1.0").getBooleanValue("success"));
    // A second version of the same code, whose returned data is reused as the update body.
    JSONObject second = create(code, "2.0").getJSONObject("data");
    // Moving it to 1.0 would clash with the first template. Setting 2.0 back then succeeds,
    // showing the refusal came from that clash and not from the rest of the body.
    second.put("cversion", "1.0");
    JSONObject answer = call(patch("/v1/kuiper/listTemplates").contentType(MediaType.APPLICATION_JSON).content(second.toJSONString()));
    assertFalse(answer.getBooleanValue("success"), answer.toJSONString());
    second.put("cversion", "2.0");
    assertTrue(call(patch("/v1/kuiper/listTemplates").contentType(MediaType.APPLICATION_JSON).content(second.toJSONString())).getBooleanValue("success"));
  }

  @Test
  void listTemplateWithoutNameIsRefused() throws Exception {
    // The body has code and version but no name; the answer must carry the expected message text.
    JSONObject listTemplate = new JSONObject();
    listTemplate.put("code", "lt" + System.nanoTime());
    listTemplate.put("cversion", "1.0");
    JSONObject answer = call(post("/v1/kuiper/listTemplates").contentType(MediaType.APPLICATION_JSON).content(listTemplate.toJSONString()));
    assertFalse(answer.getBooleanValue("success"));
    assertTrue(answer.getString("errorMsg").contains("中文说明不能为空"), answer.toJSONString());
  }
}
