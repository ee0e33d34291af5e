package com.torvevio.platform.kuiper;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;

import org.springframework.http.MediaType;

/**
 * The kuiper templates that several tests build through kuiper's own routes.
 */
public abstract class KuiperTestBase extends PlatformTestBase {

  /** A kuiper entity without associations, as a static model. */
  protected static final String MODEL = "com.torvevio.platform.kuiper.entity.FrontFileEntity";

  /** A static template of the model in a fresh version, with the given PC layout; answers its data. */
  protected JSONObject staticTemplateWithLayout(String model, String version, String layout) throws Exception {
    JSONObject template = new JSONObject();
    template.put("cversion", version);
    template.put("name", "form " + version);
    template.put("type", "static");
    template.put("persistentClassName", model);
    JSONObject created = call(post("/v1/kuiper/staticTemplates/initStaticTemplate").contentType(MediaType.APPLICATION_JSON)
        .content(template.toJSONString()));
    assertTrue(created.getBooleanValue("success"), created.toJSONString());
    JSONObject data = created.getJSONObject("data");
    JSONObject layoutSaved = call(post("/v1/kuiper/templateLayouts").param("templateId", data.getString("id")).param("layoutType", "1")
        .contentType(MediaType.APPLICATION_JSON).content(layout));
    assertTrue(layoutSaved.getBooleanValue("success"), layoutSaved.toJSONString());
    return data;
  }

  /** A list template of the code (version 1.0) whose content names the code; answers its id. */
  protected String listTemplateWithContent(String code) throws Exception {
    JSONObject listTemplate = new JSONObject();
    listTemplate.put("code", code);
    listTemplate.put("cversion", "1.0");
    listTemplate.put("name", "list " + code);
    JSONObject created = call(post("/v1/kuiper/listTemplates").contentType(MediaType.APPLICATION_JSON).content(listTemplate.toJSONString()));
    assertTrue(created.getBooleanValue("success"), created.toJSONString());
    String id = created.getJSONObject("data").getString("id");
    JSONObject updated = call(patch("/v1/kuiper/listTemplates/updateContentById").param("id", id)
        .contentType(MediaType.APPLICATION_JSON).content("{\"columns\":\"" + code + "\"}"));
    assertTrue(updated.getBooleanValue("success"), updated.toJSONString());
    return id;
  }
}
