/*
 * Tests data views end to end over HTTP against a real table. table() creates and fills a table in
 * the external database, view() registers a data source, a group and a view over it with a
 * minimum-amount filter, and params() builds the body that executeQuery, executePageQuery and
 * exportExcel take. view() uses the table name as the code of the source, the group and the view
 * alike. Each test therefore passes a name with a nanoTime suffix, so that runs and tests never
 * meet an existing table or code. The tests check row counts, paging, the Excel bytes, lookup by
 * field, a changed system parameter and a refused group move.
 */
package com.torvevio.platform.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/**
 * Data views /v1/nebula/dataViews (+ groups, fields, filters): a view over a table of the external
 * source platform_app, executed with a parameter and paging, and exported to Excel.
 */
class DataViewJobTest extends PlatformTestBase {

  /**
   * Writes straight to the platform_app schema over JDBC rather than through the application, so
   * the view has real rows to read. The three amounts, 10, 20 and 30, are what every later row
   * count depends on. try-with-resources closes the statement and the connection. A create on a
   * name that already exists throws, so callers pass fresh names.
   */
  static String table(String name) throws Exception {
    try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/platform_app", "platform", "platform");
         Statement statement = conn.createStatement()) {
      statement.execute("create table " + name + " (id int primary key, name varchar(20), amount int)");
      statement.execute("insert into " + name + " values (1, 'a', 10), (2, 'b', 20), (3, 'c', 30)");
    }
    return name;
  }

  /**
   * Builds one field definition. displayName repeats fieldName, physical and tstatus are the same
   * for every field, and sortIndex orders the columns.
   */
  static JSONObject field(String name, String type, int index) {
    JSONObject field = new JSONObject();
    field.put("fieldName", name);
    field.put("fieldType", type);
    field.put("displayName", name);
    field.put("sortIndex", index);
    field.put("physical", true);
    field.put("tstatus", 1);
    return field;
  }

  /** Lets another test class use {@link #view} with its own MockMvc. */
  DataViewJobTest using(org.springframework.test.web.servlet.MockMvc mvc) {
    // Swaps the inherited mockMvc so that call() inside view() sends its requests through the
    // caller's MockMvc; returning this allows using(mvc).view(table).
    this.mockMvc = mvc;
    return this;
  }

  /** An external source, a group on the table and a view with a minimum-amount filter; gives the view code. */
  String view(String table) throws Exception {
    // No WHERE clause and no system parameters, so only the minAmount filter can narrow the rows.
    return view(table, "select id, name, amount from " + table, new JSONArray());
  }

  /** As {@link #view(String)}, with the view's own SQL and system parameters. */
  String view(String table, String sourceSql, JSONArray systemFilters) throws Exception {
    // One code for the source, the group and the view, so a unique table name keeps all three
    // unique and lets callers find the view by the returned code.
    String code = table;
    // Only the new source's id is kept, and it is passed on as a reference object holding nothing
    // but that id.
    JSONObject source = call(post("/v1/nebula/dataSources").contentType(MediaType.APPLICATION_JSON)
        .content(DataSourceJobTest.source(code, "platform").toJSONString())).getJSONObject("data");
    JSONObject sourceRef = new JSONObject();
    sourceRef.put("id", source.getString("id"));

    JSONObject group = new JSONObject();
    group.put("code", code);
    group.put("groupName", "分组" + code);
    group.put("targetTable", table);
    group.put("dataSource", sourceRef);
    // The group ties the target table to the source, and the view below is placed in it by the id
    // that this response returns.
    JSONObject createdGroup = call(post("/v1/nebula/dataViewGroups").contentType(MediaType.APPLICATION_JSON).content(group.toJSONString()));
    assertTrue(createdGroup.getBoolean("success"), createdGroup.toJSONString());

    JSONObject view = new JSONObject();
    view.put("code", code);
    view.put("name", "视图" + code);
    view.put("sourceSql", sourceSql);
    view.put("systemFilters", systemFilters);
    view.put("tstatus", 1);
    view.put("dataSource", sourceRef);
    JSONObject groupRef = new JSONObject();
    groupRef.put("id", createdGroup.getJSONObject("data").getString("id"));
    view.put("dataViewGroup", groupRef);
    JSONArray fields = new JSONArray();
    // The field types are Java class names that match the column types: int for id and amount,
    // varchar for name.
    fields.add(field("id", "java.lang.Integer", 1));
    fields.add(field("name", "java.lang.String", 2));
    fields.add(field("amount", "java.lang.Integer", 3));
    view.put("fields", fields);
    JSONObject filter = new JSONObject();
    // The filter compares amount with GE against a parameter named minAmount. nullable lets a
    // query that sends no minAmount return every row, as the first query of the first test relies
    // on.
    filter.put("field", field("amount", "java.lang.Integer", 3));
    filter.put("opType", "GE");
    filter.put("paramName", "minAmount");
    filter.put("displayName", "最小金额");
    filter.put("nullable", true);
    filter.put("sortIndex", 1);
    JSONArray filters = new JSONArray();
    filters.add(filter);
    view.put("filters", filters);
    JSONObject created = call(post("/v1/nebula/dataViews").contentType(MediaType.APPLICATION_JSON).content(view.toJSONString()));
    assertTrue(created.getBoolean("success"), created.toJSONString());
    // the same view code twice is refused
    assertFalse(call(post("/v1/nebula/dataViews").contentType(MediaType.APPLICATION_JSON).content(view.toJSONString())).getBoolean("success"));
    return code;
  }

  /**
   * Builds the execute body: the view code, a systemParams object and a pageable with page and
   * size. For example, params(code, 20, 0, 1) sends minAmount 20 and asks for page 0 holding one
   * row, while params(code, null, 0, 10) sends an empty systemParams.
   */
  static String params(String code, Integer minAmount, int page, int size) {
    JSONObject params = new JSONObject();
    params.put("dataViewCode", code);
    JSONObject system = new JSONObject();
    // The key is left out rather than set to null, and this is what takes the nullable path of the
    // filter.
    if (minAmount != null) {
      system.put("minAmount", minAmount);
    }
    params.put("systemParams", system);
    JSONObject pageable = new JSONObject();
    pageable.put("page", page);
    pageable.put("size", size);
    params.put("pageable", pageable);
    return params.toJSONString();
  }

  @Test
  void defineExecuteWithParamsAndPagingAndExport() throws Exception {
    String code = view(table("dv" + System.nanoTime()));

    // Without minAmount all three rows come back on one page of ten.
    JSONObject all = call(post("/v1/nebula/dataViews/executeQuery").contentType(MediaType.APPLICATION_JSON).content(params(code, null, 0, 10)));
    assertEquals(3, all.getJSONArray("data").size(), all.toJSONString());
    // minAmount 20 with GE keeps the amounts 20 and 30, so totalElements is 2, while size 1 puts
    // just one of them into the content of page 0.
    JSONObject page = call(post("/v1/nebula/dataViews/executePageQuery").contentType(MediaType.APPLICATION_JSON).content(params(code, 20, 0, 1)));
    assertEquals(2, page.getJSONObject("data").getIntValue("totalElements"), page.toJSONString());
    assertEquals(1, page.getJSONObject("data").getJSONArray("content").size());

    JSONArray excelFields = new JSONArray();
    JSONObject nameField = new JSONObject();
    nameField.put("fieldName", "name");
    nameField.put("fieldType", "java.lang.String");
    excelFields.add(nameField);
    // The export takes form parameters, not a JSON body: executeParam is the same execute body and
    // exportExcelParams lists the columns, here only name. It goes through mockMvc.perform with
    // asAdmin because the response is binary and is not read as JSON.
    byte[] excel = mockMvc.perform(asAdmin(post("/v1/nebula/dataViews/exportExcel")
        .param("executeParam", params(code, null, 0, 10)).param("exportExcelParams", excelFields.toJSONString())))
        .andReturn().getResponse().getContentAsByteArray();
    // An xlsx workbook is a zip archive, and zip archives start with the bytes "PK". The whole
    // body serves as the failure message.
    assertEquals("PK", new String(excel, 0, 2), new String(excel));

    // an unknown view is refused
    assertFalse(call(post("/v1/nebula/dataViews/executeQuery").contentType(MediaType.APPLICATION_JSON).content(params("no" + code, null, 0, 10))).getBoolean("success"));
  }

  @Test
  void viewFoundByOneFieldKeepsAllItsFields() throws Exception {
    String code = view(table("dvf" + System.nanoTime()));
    // The details of the view carry its fields together with their stored ids.
    JSONArray fields = call(get("/v1/nebula/dataViews/findDetailsByCode").param("code", code)).getJSONObject("data").getJSONArray("fields");
    // The view is looked up by the id of its first field only, yet all three of its fields must
    // come back.
    JSONObject found = call(get("/v1/nebula/dataViews/findByFields").param("fieldsId", fields.getJSONObject(0).getString("id")));
    assertEquals(3, found.getJSONObject("data").getJSONArray("fields").size(), found.toJSONString());
  }

  /**
   * Runs the view without minAmount on page 0 of size 10, which is large enough for all three
   * rows, and returns the data array.
   */
  private JSONArray rows(String code) throws Exception {
    return call(post("/v1/nebula/dataViews/executeQuery").contentType(MediaType.APPLICATION_JSON).content(params(code, null, 0, 10))).getJSONArray("data");
  }

  @Test
  void changedSystemParameterIsUsedByTheNextQuery() throws Exception {
    String table = table("dvs" + System.nanoTime());
    // A system parameter named low. Its value travels as the string "20", and paramType gives the
    // Java type it is read as.
    JSONObject low = new JSONObject();
    low.put("paramName", "low");
    low.put("paramType", "java.lang.Integer");
    low.put("paramSourceType", 2);
    low.put("paramValue", "20");
    JSONArray systems = new JSONArray();
    systems.add(low);
    // The {:low} placeholder takes the parameter's value. With 20, the condition amount >= 20
    // keeps two rows.
    String code = view(table, "select id, name, amount from " + table + " where amount >= {:low}", systems);
    assertEquals(2, rows(code).size());

    String viewId = call(get("/v1/nebula/dataViews/findDetailsByCode").param("code", code)).getJSONObject("data").getString("id");
    // The PATCH needs the stored parameter's id. It is found through the view id, and the view has
    // a single system parameter, so index 0 is that one.
    low.put("id", call(get("/v1/nebula/dataViewSystems/findByDataView").param("dataViewId", viewId)).getJSONArray("data").getJSONObject(0).getString("id"));
    // At 30 only the row with amount 30 passes amount >= 30.
    low.put("paramValue", "30");
    JSONObject changed = call(patch("/v1/nebula/dataViewSystems").contentType(MediaType.APPLICATION_JSON).content(low.toJSONString()));
    assertTrue(changed.getBoolean("success"), changed.toJSONString());
    // the view with its system parameters was cached by the first query
    assertEquals(1, rows(code).size());
  }

  @Test
  void groupIsNotMovedUnderItsOwnSubgroup() throws Exception {
    // Builds two groups on the same source, sub under top, then tries to make sub the parent of
    // top. That would close the loop top, sub, top, so the move must fail.
    String table = table("dvg" + System.nanoTime());
    JSONObject sourceRef = new JSONObject();
    sourceRef.put("id", call(post("/v1/nebula/dataSources").contentType(MediaType.APPLICATION_JSON)
        .content(DataSourceJobTest.source(table, "platform").toJSONString())).getJSONObject("data").getString("id"));
    JSONObject top = new JSONObject();
    top.put("groupName", "上" + table);
    top.put("targetTable", table);
    top.put("dataSource", sourceRef);
    JSONObject topRef = new JSONObject();
    topRef.put("id", call(post("/v1/nebula/dataViewGroups").contentType(MediaType.APPLICATION_JSON).content(top.toJSONString())).getJSONObject("data").getString("id"));
    JSONObject sub = new JSONObject();
    sub.put("groupName", "下" + table);
    // The subgroup targets a second table, the name plus "s", created here.
    sub.put("targetTable", table(table + "s"));
    sub.put("dataSource", sourceRef);
    sub.put("parent", topRef);
    JSONObject subRef = new JSONObject();
    subRef.put("id", call(post("/v1/nebula/dataViewGroups").contentType(MediaType.APPLICATION_JSON).content(sub.toJSONString())).getJSONObject("data").getString("id"));

    // the parent is sent by id only; its stored parent is the group itself
    top.put("id", topRef.getString("id"));
    top.put("parent", subRef);
    JSONObject moved = call(patch("/v1/nebula/dataViewGroups").contentType(MediaType.APPLICATION_JSON).content(top.toJSONString()));
    assertFalse(moved.getBoolean("success"), moved.toJSONString());
  }
}
