/*
 * Drives the template design endpoints through the inherited call helper, which returns each
 * response as JSON with success, data and errorMsg. Each test makes its own static template with a
 * version suffixed by System.nanoTime(), so tests can share MODEL without clashing on code and
 * version. The event and saveBody helpers build the payload for PATCH /v1/kuiper/templates, and
 * each save is then checked through separate read endpoints. Within a test the order of requests
 * matters, because later requests use ids returned by earlier ones. The last two tests call the
 * toolkit service and the table repository directly rather than over HTTP.
 */
package com.torvevio.platform.kuiper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;
import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;
import com.torvevio.platform.kuiper.starter.repository.table.TableOperateRepositoryCustom;
import com.torvevio.platform.kuiper.starter.service.KuiperToolkitService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

/**
 * Kuiper template design after the static init: events and visibilities saved with the template,
 * maintainers, the static template's upgrade and merge (which carry layout, events, visibilities
 * and maintainers over to the new version), and instance activities by visibility.
 */
class TemplateDesignJobTest extends KuiperTestBase {

  /** A PC layout: cells by "row,cell" holding a label (for), a field, an empty cell and a button. */
  private static final String LAYOUT = "{\"cells\":{\"0,0\":{\"type\":\"label\",\"for\":\"fileName\"},"
      + "\"0,1\":{\"type\":\"input\",\"field\":\"fileName\"},\"1,0\":{},\"2,0\":{\"type\":\"button\",\"id\":\"save-btn\"}}}";

  /**
   * Builds one script event bound to controller fileName-ctl and attribute fileName, with
   * eventType "1" and an inline script. The script text embeds onEvent, so reading back
   * "console.log('onChange');" shows which event came back. eventId together with controllerId is
   * the pair the duplicate check compares, so two calls with the same eventId collide.
   */
  private JSONObject event(String eventId, String onEvent) {
    JSONObject event = new JSONObject();
    event.put("eventId", eventId);
    event.put("onEvent", onEvent);
    event.put("controllerId", "fileName-ctl");
    event.put("controllerType", "input");
    event.put("attributeName", "fileName");
    event.put("eventType", "1");
    event.put("eventDesc", "on " + onEvent);
    event.put("javascriptDesc", "console.log('" + onEvent + "');");
    return event;
  }

  /** The template save body: the template's own fields, the PC layout, events and visibilities. */
  private JSONObject saveBody(JSONObject template, JSONArray events) {
    JSONObject body = new JSONObject();
    // Only these five template fields are copied. The id makes the PATCH save onto the template
    // that staticTemplateWithLayout created rather than a new one.
    for (String key : new String[] {"id", "code", "cversion", "name", "type"}) {
      body.put(key, template.get(key));
    }
    // LAYOUT is parsed again on every call, so the cell added next never leaks into the shared
    // constant or into another test's body.
    JSONObject layout = JSONObject.parseObject(LAYOUT);
    // Adds a fileCode input at "1,1" that the initial LAYOUT lacks. Finding "fileCode" in an
    // upgraded version's layout therefore shows that the saved layout was carried over, not the
    // initial one.
    layout.getJSONObject("cells").put("1,1", JSONObject.parseObject("{\"type\":\"input\",\"field\":\"fileCode\"}"));
    body.put("templateLayout", layout);
    body.put("event", events);
    // The "create" visibility cannot be deleted and shows fileName as not nullable, with
    // visibilityType 2.
    JSONObject create = new JSONObject();
    create.put("visibilityName", "create");
    create.put("canDelete", false);
    create.put("createTime", System.currentTimeMillis());
    create.put("attributes", JSONArray.parseArray(
        "[{\"attributeName\":\"fileName\",\"controllerId\":\"fileName-ctl\",\"visibilityType\":2,\"nullable\":false,\"layoutType\":1}]"));
    // The "readonly" visibility shows fileName with visibilityType 1 and hides save-btn; visible
    // is sent as the string "false". The activity tests ask for this visibility by name.
    JSONObject readonly = new JSONObject();
    readonly.put("visibilityName", "readonly");
    readonly.put("canDelete", true);
    readonly.put("createTime", System.currentTimeMillis());
    readonly.put("attributes", JSONArray.parseArray(
        "[{\"attributeName\":\"fileName\",\"controllerId\":\"fileName-ctl\",\"visibilityType\":1,\"nullable\":true,\"layoutType\":1}]"));
    readonly.put("buttons", JSONArray.parseArray("[{\"controllerId\":\"save-btn\",\"visible\":\"false\",\"layoutType\":1}]"));
    // Every body carries exactly these two visibilities, so a visibility name such as "approve" is
    // never defined on these templates.
    JSONArray visibilities = new JSONArray();
    visibilities.add(create);
    visibilities.add(readonly);
    body.put("visibility", visibilities);
    return body;
  }

  @Test
  void eventsAndVisibilitiesSavedWithTheTemplate() throws Exception {
    JSONObject template = staticTemplateWithLayout(MODEL, "e" + System.nanoTime(), LAYOUT);
    String id = template.getString("id");
    JSONArray events = new JSONArray();
    events.add(event("ev-1", "onChange"));
    events.add(event("ev-2", "onBlur"));
    JSONObject saved = call(patch("/v1/kuiper/templates").contentType(MediaType.APPLICATION_JSON)
        .content(saveBody(template, events).toJSONString()));
    assertTrue(saved.getBooleanValue("success"), saved.toJSONString());

    // Both events saved in the first PATCH are listed for the template.
    JSONArray byTemplate = call(get("/v1/kuiper/templateEvents/findByTemplateId").param("templateId", id)).getJSONArray("data");
    assertEquals(2, byTemplate.size(), byTemplate.toJSONString());
    // The event is picked by eventId rather than by position because the test does not rely on the
    // order of the returned list; get() fails the test if ev-1 is missing.
    JSONObject change = byTemplate.stream().map(e -> (JSONObject) e).filter(e -> "ev-1".equals(e.getString("eventId"))).findFirst().get();
    // the script is kept in a file and read back from it
    JSONObject detail = call(get("/v1/kuiper/templateEvents/findDetailById").param("id", change.getString("id"))).getJSONObject("data");
    assertEquals("console.log('onChange');", detail.getString("javascriptDesc"), detail.toJSONString());
    // The stored script's file name is the onEvent value plus ".txt", for example onChange gives
    // onChange.txt.
    assertEquals("onChange.txt", detail.getString("fileName"));
    assertEquals(id, detail.getJSONObject("template").getString("id"));

    // a second save keeps ev-1 (by id, with a new script) and drops ev-2
    change.put("javascriptDesc", "alert(1);");
    JSONArray kept = new JSONArray();
    kept.add(change);
    assertTrue(call(patch("/v1/kuiper/templates").contentType(MediaType.APPLICATION_JSON)
        .content(saveBody(template, kept).toJSONString())).getBooleanValue("success"));
    JSONArray details = call(get("/v1/kuiper/templateEvents/findDetailsByTemplateId").param("templateId", id)).getJSONArray("data");
    assertEquals(1, details.size(), details.toJSONString());
    assertEquals("alert(1);", details.getJSONObject(0).getString("javascriptDesc"));

    // an event sent as new (no id) with the eventId and controllerId of a saved one is refused
    JSONArray copy = new JSONArray();
    // event() sets no id, so this ev-1 counts as new. It carries the same eventId and controllerId
    // as the stored ev-1, so the save is refused with the combination-duplicate message.
    copy.add(event("ev-1", "onInput"));
    JSONObject duplicate = call(patch("/v1/kuiper/templates").contentType(MediaType.APPLICATION_JSON)
        .content(saveBody(template, copy).toJSONString()));
    assertFalse(duplicate.getBooleanValue("success"));
    assertTrue(duplicate.getString("errorMsg").contains("组合编号重复"), duplicate.toJSONString());

    // the same eventId twice in one save is refused, and nothing changes
    JSONArray twice = new JSONArray();
    twice.add(event("ev-3", "onFocus"));
    twice.add(event("ev-3", "onKeyUp"));
    JSONObject refused = call(patch("/v1/kuiper/templates").contentType(MediaType.APPLICATION_JSON)
        .content(saveBody(template, twice).toJSONString()));
    assertFalse(refused.getBooleanValue("success"));
    assertTrue(refused.getString("errorMsg").contains("重复"), refused.toJSONString());
    // The count is still 1 after the refusals, which shows that neither refused save left events
    // behind.
    assertEquals(1, call(get("/v1/kuiper/templateEvents/findByTemplateId").param("templateId", id)).getJSONArray("data").size());

    // each of the two saves wrote an operation log entry, the refused ones none
    JSONArray log = call(get("/v1/kuiper/templates/oprtLog/findByTemplateId").param("templateId", id)).getJSONArray("data");
    // Only the two successful saves are logged; the two refused saves add nothing, so the log
    // holds exactly 2 entries for this template.
    assertEquals(2, log.size(), log.toJSONString());
    assertEquals(id, log.getJSONObject(0).getJSONObject("template").getString("id"));
  }

  @Test
  void eventWithoutScriptSaved() throws Exception {
    JSONObject template = staticTemplateWithLayout(MODEL, "n" + System.nanoTime(), LAYOUT);
    JSONObject event = event("ev-s", "onChange");
    // eventType "2" names a service instead of carrying a script. javascriptDesc is removed, so
    // this save must succeed without a script file to write.
    event.put("eventType", "2");
    event.put("serviceName", "someService");
    event.remove("javascriptDesc");
    JSONArray events = new JSONArray();
    events.add(event);
    JSONObject saved = call(patch("/v1/kuiper/templates").contentType(MediaType.APPLICATION_JSON)
        .content(saveBody(template, events).toJSONString()));
    assertTrue(saved.getBooleanValue("success"), saved.toJSONString());
    JSONArray stored = call(get("/v1/kuiper/templateEvents/findByTemplateId").param("templateId", template.getString("id"))).getJSONArray("data");
    assertEquals("someService", stored.getJSONObject(0).getString("serviceName"), stored.toJSONString());
  }

  @Test
  void maintainersBoundByCode() throws Exception {
    JSONObject template = staticTemplateWithLayout(MODEL, "m" + System.nanoTime(), LAYOUT);
    String id = template.getString("id");
    // The list of possible maintainers must include admin, the account bound below.
    JSONObject authors = call(get("/v1/kuiper/templates/maintainer/loadAuthorProps"));
    assertTrue(authors.getJSONArray("data").contains("admin"), authors.toJSONString());

    // binding by code reaches every version of the code; the check is on this template's rows
    JSONObject bound = call(patch("/v1/kuiper/templates/maintainer/binding").param("code", MODEL)
        .contentType(MediaType.APPLICATION_JSON).content("[\"admin\",\"designer\"]"));
    assertTrue(bound.getBooleanValue("success"), bound.toJSONString());
    JSONArray maintainers = call(get("/v1/kuiper/templates/maintainer/findDetailsByTemplateId").param("templateId", id)).getJSONArray("data");
    assertEquals(2, maintainers.size(), maintainers.toJSONString());
    assertTrue(maintainers.toJSONString().contains("designer"));
    // an empty list is refused and unbinds nobody
    JSONObject none = call(patch("/v1/kuiper/templates/maintainer/binding").param("code", MODEL)
        .contentType(MediaType.APPLICATION_JSON).content("[]"));
    assertFalse(none.getBooleanValue("success"), none.toJSONString());
    assertEquals(2, call(get("/v1/kuiper/templates/maintainer/findDetailsByTemplateId").param("templateId", id)).getJSONArray("data").size());

    // The nanoTime suffix makes a code that no template has, so the lookup fails with the
    // template-not-found message.
    JSONObject unknown = call(patch("/v1/kuiper/templates/maintainer/binding").param("code", "no.such.Code" + System.nanoTime())
        .contentType(MediaType.APPLICATION_JSON).content("[\"admin\"]"));
    assertFalse(unknown.getBooleanValue("success"));
    assertTrue(unknown.getString("errorMsg").contains("未能获取到模板信息"), unknown.toJSONString());
  }

  @Test
  void staticUpgradeMergeAndDelete() throws Exception {
    // Saving one event first gives the upgrade something to copy alongside the layout and
    // visibilities.
    JSONObject template = staticTemplateWithLayout(MODEL, "u" + System.nanoTime(), LAYOUT);
    String id = template.getString("id");
    JSONArray events = new JSONArray();
    events.add(event("ev-u", "onChange"));
    assertTrue(call(patch("/v1/kuiper/templates").contentType(MediaType.APPLICATION_JSON)
        .content(saveBody(template, events).toJSONString())).getBooleanValue("success"));

    // upgrade: a new version of the same code with layout, events and visibilities, made the default
    String newVersion = "u" + System.nanoTime();
    // The upgrade is a PUT on the old template's id with the new version string. The response data
    // is the new template row, whose cversion equals newVersion.
    JSONObject upgraded = call(put("/v1/kuiper/staticTemplates").param("templateId", id).param("newVersion", newVersion));
    assertTrue(upgraded.getBooleanValue("success"), upgraded.toJSONString());
    String newId = upgraded.getJSONObject("data").getString("id");
    assertEquals(newVersion, upgraded.getJSONObject("data").getString("cversion"));
    JSONObject byDefault = call(get("/v1/kuiper/templates/findDetailsByCodeAndDefaultVersion").param("code", MODEL));
    // After the upgrade, the default version of MODEL resolves to the new template, not the old
    // one.
    assertEquals(newId, byDefault.getJSONObject("data").getString("id"), byDefault.toJSONString());
    JSONArray newEvents = call(get("/v1/kuiper/templateEvents/findByTemplateId").param("templateId", newId)).getJSONArray("data");
    assertEquals("console.log('onChange');", newEvents.getJSONObject(0).getString("javascriptDesc"), newEvents.toJSONString());
    JSONObject layout = call(get("/v1/kuiper/templateLayouts/findDetailsByTemplateId").param("templateId", newId).param("layoutType", "1"));
    assertTrue(layout.toJSONString().contains("fileCode"), layout.toJSONString());
    // the visibilities came along: an instance of the new version takes a "readonly" activity
    String instanceId = call(post("/v1/kuiper/instances").param("templateId", newId)).getJSONObject("data").getString("id");
    JSONObject check = new JSONObject();
    check.put("taskCode", "U-" + System.nanoTime());
    check.put("instanceId", instanceId);
    check.put("visibilityName", "readonly");
    JSONObject activity = call(post("/v1/kuiper/activities/checkCreate").contentType(MediaType.APPLICATION_JSON).content(check.toJSONString()));
    assertTrue(activity.getBooleanValue("success"), activity.toJSONString());

    // an upgrade to a version the code already has is refused
    JSONObject again = call(put("/v1/kuiper/staticTemplates").param("templateId", id).param("newVersion", newVersion));
    assertFalse(again.getBooleanValue("success"));
    assertTrue(again.getString("errorMsg").contains("已经在指定的code"), again.toJSONString());

    // merge the two versions into a third
    String mergedVersion = "g" + System.nanoTime();
    // Merges newId (the reference) with the original id into a third version of the same code,
    // named "merged". Both sources hold ev-u, yet the merged template has exactly one event, and
    // its layout still holds save-btn.
    JSONObject merged = call(post("/v1/kuiper/staticTemplates/merge").param("refTemplateId", newId).param("templateId", id)
        .param("name", "merged").param("version", mergedVersion));
    assertTrue(merged.getBooleanValue("success"), merged.toJSONString());
    JSONObject third = call(get("/v1/kuiper/templates/findDetailsByCodeAndVersion").param("code", MODEL).param("version", mergedVersion));
    assertEquals("merged", third.getJSONObject("data").getString("name"), third.toJSONString());
    String thirdId = third.getJSONObject("data").getString("id");
    assertEquals(1, call(get("/v1/kuiper/templateEvents/findByTemplateId").param("templateId", thirdId)).getJSONArray("data").size());
    JSONObject mergedLayout = call(get("/v1/kuiper/templateLayouts/findDetailsByTemplateId").param("templateId", thirdId).param("layoutType", "1"));
    assertTrue(mergedLayout.toJSONString().contains("save-btn"), mergedLayout.toJSONString());

    // a template is not merged with itself
    JSONObject self = call(post("/v1/kuiper/staticTemplates/merge").param("refTemplateId", id).param("templateId", id)
        .param("name", "self").param("version", "s" + System.nanoTime()));
    assertFalse(self.getBooleanValue("success"));

    // a template with an instance is not deleted
    JSONObject inUse = call(delete("/v1/kuiper/staticTemplates").param("id", newId));
    assertFalse(inUse.getBooleanValue("success"));
    assertTrue(inUse.getString("errorMsg").contains("已存在实例"), inUse.toJSONString());
    // one without instances goes, with its layout, properties and events
    JSONObject deleted = call(delete("/v1/kuiper/staticTemplates").param("id", thirdId));
    assertTrue(deleted.getBooleanValue("success"), deleted.toJSONString());
    assertNull(call(get("/v1/kuiper/templates/findDetailsByCodeAndVersion").param("code", MODEL).param("version", mergedVersion)).get("data"));
  }

  @Test
  void importedTemplateItemsHaveTheirOwnKeys() throws Exception {
    // the visibility model has two sub-tables (attributes, buttons): each gets its own key
    String id = staticTemplateWithLayout("com.torvevio.platform.kuiper.entity.TemplateVisibilityEntity", "k" + System.nanoTime(), LAYOUT)
        .getString("id");
    JSONArray fields = call(get("/v1/kuiper/templates/getTemplateRemote").param("templateEntityId", id)).getJSONArray("data");
    // Passes only when every field's key is distinct. Two fields sharing a key would shorten the
    // distinct count below the list size.
    assertEquals(fields.size(), fields.stream().map(f -> ((JSONObject) f).getString("key")).distinct().count(), fields.toJSONString());
  }

  @Test
  void activitiesByVisibilityAndTheirLogs() throws Exception {
    JSONObject template = staticTemplateWithLayout(MODEL, "a" + System.nanoTime(), LAYOUT);
    // The save sends an empty event list but still installs the two visibilities, which the
    // activities below need.
    assertTrue(call(patch("/v1/kuiper/templates").contentType(MediaType.APPLICATION_JSON)
        .content(saveBody(template, new JSONArray()).toJSONString())).getBooleanValue("success"));
    JSONObject instance = call(post("/v1/kuiper/instances").param("templateId", template.getString("id"))).getJSONObject("data");
    String instanceId = instance.getString("id");
    // A new instance starts with a single activity, its create activity, which later activities
    // link back to as previousActivity.
    String createActivityId = instance.getJSONArray("activities").getJSONObject(0).getString("id");

    // an activity of the "readonly" visibility follows the create activity; the task code makes it idempotent
    String taskCode = "R-" + System.nanoTime();
    JSONObject check = new JSONObject();
    check.put("taskCode", taskCode);
    check.put("instanceId", instanceId);
    check.put("visibilityName", "readonly");
    JSONObject created = call(post("/v1/kuiper/activities/checkCreate").contentType(MediaType.APPLICATION_JSON).content(check.toJSONString()));
    assertTrue(created.getBooleanValue("success"), created.toJSONString());
    String activityId = created.getJSONObject("data").getString("id");
    // A second checkCreate with the same taskCode returns the existing activity's id instead of
    // creating another.
    assertEquals(activityId, call(post("/v1/kuiper/activities/checkCreate").contentType(MediaType.APPLICATION_JSON)
        .content(check.toJSONString())).getJSONObject("data").getString("id"));
    JSONObject details = call(get("/v1/kuiper/activities/findDetailsById").param("id", activityId)).getJSONObject("data");
    assertEquals("readonly", details.getJSONObject("templateVisibility").getString("visibilityName"), details.toJSONString());
    assertEquals(createActivityId, details.getJSONObject("previousActivity").getString("id"));

    // a third activity given as an entity, with the visibility by id
    String visibilityId = details.getJSONObject("templateVisibility").getString("id");
    // The entity form names the instance and the visibility only by id, without a task code.
    JSONObject activity = JSONObject.parseObject("{\"instance\":{\"id\":\"" + instanceId + "\"},\"templateVisibility\":{\"id\":\""
        + visibilityId + "\"}}");
    JSONObject third = call(post("/v1/kuiper/activities").contentType(MediaType.APPLICATION_JSON).content(activity.toJSONString()));
    assertTrue(third.getBooleanValue("success"), third.toJSONString());
    // Three activities: the create activity, the "readonly" one from checkCreate, and the one
    // posted as an entity.
    assertEquals(3, call(get("/v1/kuiper/activities/findDetailsByInstanceId").param("instanceId", instanceId)).getJSONArray("data").size());
    // given the same-named visibility of another template, the activity takes its own template's
    JSONObject other = staticTemplateWithLayout(MODEL, "o" + System.nanoTime(), LAYOUT);
    assertTrue(call(patch("/v1/kuiper/templates").contentType(MediaType.APPLICATION_JSON)
        .content(saveBody(other, new JSONArray()).toJSONString())).getBooleanValue("success"));
    String otherInstanceId = call(post("/v1/kuiper/instances").param("templateId", other.getString("id"))).getJSONObject("data").getString("id");
    check.put("taskCode", "O-" + System.nanoTime());
    check.put("instanceId", otherInstanceId);
    String otherActivityId = call(post("/v1/kuiper/activities/checkCreate").contentType(MediaType.APPLICATION_JSON)
        .content(check.toJSONString())).getJSONObject("data").getString("id");
    String otherVisibilityId = call(get("/v1/kuiper/activities/findDetailsById").param("id", otherActivityId)).getJSONObject("data")
        .getJSONObject("templateVisibility").getString("id");
    // Reuses the entity body for the first instance but points it at the other template's
    // visibility. The stored activity still refers to the first template's "readonly" visibility,
    // visibilityId.
    activity.getJSONObject("templateVisibility").put("id", otherVisibilityId);
    String fourthId = call(post("/v1/kuiper/activities").contentType(MediaType.APPLICATION_JSON).content(activity.toJSONString()))
        .getJSONObject("data").getString("id");
    assertEquals(visibilityId, call(get("/v1/kuiper/activities/findDetailsById").param("id", fourthId)).getJSONObject("data")
        .getJSONObject("templateVisibility").getString("id"));

    // a visibility the template does not have is refused
    check.put("taskCode", "X-" + System.nanoTime());
    // "approve" is not one of the visibilities saveBody defines, so checkCreate is refused with a
    // visibility message.
    check.put("visibilityName", "approve");
    JSONObject unknown = call(post("/v1/kuiper/activities/checkCreate").contentType(MediaType.APPLICATION_JSON).content(check.toJSONString()));
    assertFalse(unknown.getBooleanValue("success"));
    assertTrue(unknown.getString("errorMsg").contains("可见性"), unknown.toJSONString());

    // no data was written through the form, so there are no activity logs and nothing to recover
    assertTrue(call(get("/v1/kuiper/activityLogs/findTop/" + instanceId)).get("data") == null);
    assertEquals(0, call(get("/v1/kuiper/activityLogs/findDetailsByInstanceActivity").param("instanceActivityId", activityId))
        .getJSONArray("data").size());
    // Recovery is refused for the create activity because it has no logs to recover from.
    JSONObject recovery = call(post("/v1/kuiper/activityLogs/validateRecoveryByInstanceActivityId/" + createActivityId));
    assertFalse(recovery.getBooleanValue("success"), recovery.toJSONString());
  }

  /**
   * Injected for the two tests below, which call the service and the repository without going
   * through the HTTP layer.
   */
  @Autowired
  private KuiperToolkitService kuiperToolkitService;
  @Autowired
  private TableOperateRepositoryCustom tableOperateRepositoryCustom;

  /**
   * collectionDiscrepancy compares a first list with a second using the key function and fills the
   * delete, update and create lists. Here the key function maps "new" to null.
   */
  @Test
  void newElementWithoutIdIsCreatedOnce() {
    List<String> delete = new ArrayList<>();
    List<String> update = new ArrayList<>();
    List<String> create = new ArrayList<>();
    // "new" has no id (null), "a" is in both collections
    kuiperToolkitService.collectionDiscrepancy(Arrays.asList("a", "new"), Arrays.asList("a"),
        item -> "new".equals(item) ? null : item, delete, update, create);
    // "new" has a null key and is absent from the second list, so it lands in create exactly once.
    // "a" appears in both lists and goes to update.
    assertEquals(Arrays.asList("new"), create);
    assertEquals(Arrays.asList("a"), update);
  }

  /** A dynamic table's structure: id and a nullable or not-null "note", and a group without plain properties. */
  private static TemplateEntity table(String tableName, boolean noteNullable) {
    // Only the table name, the properties and one group relation are set; no code, version or type
    // is needed by upgradeTable.
    TemplateEntity template = new TemplateEntity();
    template.setTableName(tableName);
    Set<TemplatePropertyEntity> properties = new HashSet<>();
    for (String name : new String[] {"id", "note"}) {
      TemplatePropertyEntity property = new TemplatePropertyEntity();
      property.setPropertyName(name);
      property.setPropertyDbName(name);
      property.setPropertyClassName("java.lang.String");
      // id is never nullable. note is nullable only when noteNullable is true, so table(name,
      // true) versus table(name, false) differs only in note's nullability.
      property.setNullable(!"id".equals(name) && noteNullable);
      properties.add(property);
    }
    template.setProperties(properties);
    // The group names the main table as its parent and has no plain properties, so an upgrade must
    // pass over it without altering anything.
    TemplateGroupEntity group = new TemplateGroupEntity();
    group.setTableName(tableName + "_group");
    group.setParentTableName(tableName);
    template.setGroupRelations(new HashSet<>(Arrays.asList(group)));
    return template;
  }

  @Test
  void dynamicTableUpgradeKeepsGroupsAndRefusesNotNull() {
    // A fresh name per run keeps the table distinct. Upgrading from a nullable note to a not-null
    // note throws a RuntimeException whose message contains "not null", while an upgrade with
    // nothing changed passes.
    String tableName = "dyn" + System.nanoTime();
    // nothing changed, the group has no plain properties: nothing to alter
    tableOperateRepositoryCustom.upgradeTable(table(tableName, true), table(tableName, true));
    // a nullable column may not become not null
    RuntimeException notNull = assertThrows(RuntimeException.class,
        () -> tableOperateRepositoryCustom.upgradeTable(table(tableName, true), table(tableName, false)));
    assertTrue(notNull.getMessage().contains("not null"), notNull.getMessage());
  }
}
