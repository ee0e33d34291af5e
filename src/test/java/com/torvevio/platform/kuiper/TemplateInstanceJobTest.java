/*
 * Covers how templates are made and used: a static template is initialised from an entity class
 * and given a default version and status, then instances are created from it. initStaticTemplate
 * posts the init request and returns the whole response, so tests can check both success and
 * refusal. Versions are suffixed with System.nanoTime() to keep each test's code and version pair
 * unique. Within a test the order is fixed: template, then layout, then instance, then context
 * values, each step using ids from the last. The dynamic test imports its template through a
 * migration zip and saves form data through the servicable method endpoint.
 */
package com.torvevio.platform.kuiper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Kuiper templates and instances: a static template is built from an entity class through the
 * saturn model, gets a default version and status, and form instances (with their create activity
 * and context values) are made from it; a dynamic template's form data is saved for an instance.
 */
class TemplateInstanceJobTest extends KuiperTestBase {

  /**
   * type must be "static" for the init to go through; persistentClassName is the entity class
   * whose properties become the template's properties.
   */
  private JSONObject initStaticTemplate(String version) throws Exception {
    JSONObject template = new JSONObject();
    template.put("cversion", version);
    template.put("name", "front files " + version);
    template.put("type", "static");
    template.put("persistentClassName", MODEL);
    return call(post("/v1/kuiper/staticTemplates/initStaticTemplate").contentType(MediaType.APPLICATION_JSON)
        .content(template.toJSONString()));
  }

  @Test
  void staticTemplateVersionsDefaultAndStatus() throws Exception {
    String version = "v" + System.nanoTime();
    JSONObject created = initStaticTemplate(version);
    assertTrue(created.getBooleanValue("success"), created.toJSONString());
    JSONObject template = created.getJSONObject("data");
    String id = template.getString("id");
    assertEquals(MODEL, template.getString("code"));
    JSONArray properties = template.getJSONArray("properties");
    // The properties are taken from MODEL's class, so fileName appears among them.
    assertTrue(properties.stream().anyMatch(p -> "fileName".equals(((JSONObject) p).getString("propertyName"))), properties.toJSONString());

    // the same code and version cannot be initialised twice
    JSONObject twice = initStaticTemplate(version);
    assertFalse(twice.getBooleanValue("success"));
    assertTrue(twice.getString("errorMsg").contains("已经存在"), twice.toJSONString());

    // Making this template the default means both the default lookup and the code-and-version
    // lookup now return its id.
    assertTrue(call(patch("/v1/kuiper/templates/updateDefaultVersion").param("templateId", id)).getBooleanValue("success"));
    JSONObject byDefault = call(get("/v1/kuiper/templates/findDetailsByCodeAndDefaultVersion").param("code", MODEL));
    assertEquals(id, byDefault.getJSONObject("data").getString("id"), byDefault.toJSONString());
    JSONObject byVersion = call(get("/v1/kuiper/templates/findDetailsByCodeAndVersion").param("code", MODEL).param("version", version));
    assertEquals(id, byVersion.getJSONObject("data").getString("id"));

    // the default version of a code may not be disabled
    JSONObject disable = call(patch("/v1/kuiper/templates/updateStatusById").param("templateId", id).param("tstatus", "0"));
    assertFalse(disable.getBooleanValue("success"), disable.toJSONString());
    assertEquals(1, call(get("/v1/kuiper/templates/findById").param("id", id)).getJSONObject("data").getIntValue("tstatus"));

    JSONObject logs = call(get("/v1/kuiper/templates/oprtLog/findByTemplateId").param("templateId", id));
    assertTrue(logs.getBooleanValue("success"), logs.toJSONString());
  }

  @Test
  void staticTemplatesOverSaturnEntitiesAndEntityRelations() throws Exception {
    String version = "s" + System.nanoTime();
    // The layout "{}" is enough for these checks, which look only at the properties and relations
    // derived from each class: UserVo yields an "account" property.
    JSONObject user = staticTemplateWithLayout("com.torvevio.platform.user.common.vo.UserVo", version, "{}");
    assertTrue(user.getJSONArray("properties").toJSONString().contains("\"account\""), user.toJSONString());
    // For PageFlowEntity, the first item relation is the "pages" property.
    JSONObject flow = staticTemplateWithLayout("com.torvevio.platform.kuiper.entity.PageFlowEntity", version, "{}");
    JSONArray items = flow.getJSONArray("itemRelations");
    assertNotNull(items, flow.toJSONString());
    assertEquals("pages", items.getJSONObject(0).getString("propertyName"), items.toJSONString());
  }

  @Test
  void onlyStaticTypeIsInitialised() throws Exception {
    JSONObject template = new JSONObject();
    template.put("cversion", "v1");
    template.put("name", "wrong type");
    // Any type other than "static" is refused by this endpoint, with a message that mentions
    // "static".
    template.put("type", "dynamic");
    template.put("persistentClassName", MODEL);
    JSONObject answer = call(post("/v1/kuiper/staticTemplates/initStaticTemplate").contentType(MediaType.APPLICATION_JSON)
        .content(template.toJSONString()));
    assertFalse(answer.getBooleanValue("success"));
    assertTrue(answer.getString("errorMsg").contains("static"), answer.toJSONString());
  }

  @Test
  void instanceFromTemplateWithActivityAndContext() throws Exception {
    JSONObject template = initStaticTemplate("i" + System.nanoTime()).getJSONObject("data");
    String templateId = template.getString("id");
    // no instance before the template has a layout
    JSONObject noLayout = call(post("/v1/kuiper/instances").param("templateId", templateId));
    assertTrue(noLayout.getString("errorMsg").contains("布局"), noLayout.toJSONString());
    // The layout is posted as JSON for layoutType 1, the same type the later reads ask for.
    JSONObject layout = call(post("/v1/kuiper/templateLayouts").param("templateId", templateId).param("layoutType", "1")
        .contentType(MediaType.APPLICATION_JSON).content("{\"rows\":[{\"cols\":[\"fileName\"]}]}"));
    assertTrue(layout.getBooleanValue("success"), layout.toJSONString());
    JSONObject readLayout = call(get("/v1/kuiper/templateLayouts/findDetailsByTemplateId").param("templateId", templateId).param("layoutType", "1"));
    assertTrue(readLayout.toJSONString().contains("fileName"), readLayout.toJSONString());

    // The taskCode given at creation is put on the instance's single create activity.
    JSONObject created = call(post("/v1/kuiper/instances").param("templateId", templateId).param("taskCode", "T-1"));
    assertTrue(created.getBooleanValue("success"), created.toJSONString());
    JSONObject instance = created.getJSONObject("data");
    String instanceId = instance.getString("id");
    JSONArray activities = instance.getJSONArray("activities");
    assertEquals(1, activities.size(), instance.toJSONString());
    assertEquals("T-1", activities.getJSONObject(0).getString("taskCode"));

    // findByTemplateId is paged, so the instance is read from data.content.
    JSONObject byTemplate = call(get("/v1/kuiper/instances/findByTemplateId").param("templateId", templateId));
    assertEquals(instanceId, byTemplate.getJSONObject("data").getJSONArray("content").getJSONObject(0).getString("id"), byTemplate.toJSONString());
    JSONObject page = call(get("/v1/kuiper/instances/findByConditions").param("instanceId", instanceId));
    JSONObject row = page.getJSONObject("data").getJSONArray("content").getJSONObject(0);
    assertEquals(MODEL, row.getString("templateCode"), page.toJSONString());
    // findByConditions returns rows enriched with the template code and the creator's user name.
    assertEquals("admin", row.getString("creatorUserName"));

    // context values: saved by name, overwritten by a second save of the same name, then deleted
    JSONArray contexts = JSONArray.parseArray("[{\"name\":\"step\",\"value\":\"1\"},{\"name\":\"owner\",\"value\":\"admin\"}]");
    assertTrue(call(post("/v1/kuiper/instanceContexts").param("instanceId", instanceId).contentType(MediaType.APPLICATION_JSON)
        .content(contexts.toJSONString())).getBooleanValue("success"));
    // Saving step again with value "2" overwrites the stored step rather than adding a row, so the
    // instance still has 2 contexts and step reads "2".
    call(post("/v1/kuiper/instanceContexts").param("instanceId", instanceId).contentType(MediaType.APPLICATION_JSON)
        .content("[{\"name\":\"step\",\"value\":\"2\"}]"));
    assertEquals(2, call(get("/v1/kuiper/instanceContexts/findByInstanceId").param("instanceId", instanceId)).getJSONArray("data").size());
    JSONObject step = call(get("/v1/kuiper/instanceContexts/findByInstanceIdAndName").param("instanceId", instanceId).param("name", "step"));
    assertEquals("2", step.getJSONObject("data").getString("value"));
    // After the delete, looking step up by name returns null data.
    call(delete("/v1/kuiper/instanceContexts/deleteByInstanceIdAndName").param("instanceId", instanceId).param("name", "step"));
    assertNull(call(get("/v1/kuiper/instanceContexts/findByInstanceIdAndName").param("instanceId", instanceId).param("name", "step")).get("data"));

    // a context for an instance that does not exist is refused
    JSONObject unknown = call(post("/v1/kuiper/instanceContexts").param("instanceId", "no-such-instance").contentType(MediaType.APPLICATION_JSON)
        .content(contexts.toJSONString()));
    assertFalse(unknown.getBooleanValue("success"));
    assertNotNull(unknown.getString("errorMsg"));
  }

  @Test
  void dynamicFormDataNeedsItsRequiredProperty() throws Exception {
    // a dynamic template with one required "note" and its layout, brought in by the migration import, which adds
    // its id and formInstanceId and makes its table
    String name = "dyn" + System.nanoTime();
    // The template is built in memory only. It reaches the server solely through the serialized
    // import file below, with one required property, note.
    TemplateEntity template = new TemplateEntity();
    template.setCode(name);
    template.setCversion("1.0");
    template.setName(name);
    template.setType("dynamic");
    template.setTableName(name);
    template.setTstatus(1);
    template.setRepositoryEntity(true);
    template.setTemplateLayout(JSONObject.parseObject("{\"rows\":[{\"cols\":[\"note\"]}]}"));
    TemplatePropertyEntity note = new TemplatePropertyEntity();
    note.setIndex(1);
    note.setPropertyName("note");
    note.setPropertyDbName("note");
    note.setPropertyDesc("note");
    note.setPropertyClassName("java.lang.String");
    note.setNullable(false);
    note.setPrimaryKey(false);
    note.setUnique(false);
    template.setProperties(new HashSet<>(Set.of(note)));
    // The zip holds one entry, formTemplate.in: an ObjectOutputStream writes a list of templates
    // and then an empty map.
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("formTemplate.in"));
      ObjectOutputStream oos = new ObjectOutputStream(out);
      oos.writeObject(new ArrayList<>(List.of(template)));
      oos.writeObject(new HashMap<>());
      // flush pushes the object stream's buffered data into the zip entry before
      // try-with-resources closes the ZipOutputStream.
      oos.flush();
    }
    // Uploading with dataType "6" returns an import record whose id is then executed with mode
    // "0"; the detail's createCount of 1 shows that the template was created.
    String importId = call(multipart("/v1/kuiper/migrationsImport/upload")
        .file(new MockMultipartFile("file", "export.zip", "application/zip", zip.toByteArray())).param("dataType", "6"))
        .getJSONObject("data").getString("id");
    JSONObject imported = call(post("/v1/kuiper/migrationsImport/execute").param("id", importId).param("mode", "0"));
    assertEquals(1, imported.getJSONObject("data").getJSONObject("detail").getIntValue("createCount"), imported.toJSONString());
    String templateId = call(get("/v1/kuiper/templates/findDetailsByCodeAndVersion").param("code", name).param("version", "1.0"))
        .getJSONObject("data").getString("id");
    String instanceId = call(post("/v1/kuiper/instances").param("templateId", templateId)).getJSONObject("data").getString("id");

    // the service makes the id, the required note must be sent
    JSONObject save = new JSONObject();
    // The first save sends only formInstanceId. The service supplies the id, but note is required,
    // so the call fails with the required-field message naming note.
    save.put("serviceName", "dynamicInstanceService.save");
    save.put("formData", JSONObject.parseObject("{\"formInstanceId\":\"" + instanceId + "\"}"));
    JSONObject refused = call(post("/v1/kuiper/servicableMethods/servicableMethodInvoke").contentType(MediaType.APPLICATION_JSON)
        .content(save.toJSONString()));
    assertFalse(refused.getBooleanValue("success"));
    assertTrue(refused.getString("errorMsg").contains("必填项note"), refused.toJSONString());
    // With note filled in, the same call succeeds.
    save.getJSONObject("formData").put("note", "filled");
    JSONObject saved = call(post("/v1/kuiper/servicableMethods/servicableMethodInvoke").contentType(MediaType.APPLICATION_JSON)
        .content(save.toJSONString()));
    assertTrue(saved.getBooleanValue("success"), saved.toJSONString());
  }
}
