/*
 * Exercises the import box end to end over HTTP. xlsx builds workbooks in memory, and
 * importTemplate uploads the template of a list button and looks it up again. execute uploads the
 * rows to venus and starts the box with both file locations, and await polls the box record until
 * its executeResult leaves 1. errors flattens the failed rows into "rowNum:errorMsg" strings.
 * Codes come from System.nanoTime, so each run works on roles, users and templates of its own. The
 * demo processes' static lists let the tests inspect what a process was handed.
 */
package com.torvevio.platform.kuiper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.rbac.process.RoleImportProcess;
import com.torvevio.platform.user.excel.process.UserImportProcess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Kuiper's Excel import box /v1/kuiper/formDetailsImportBox: the import template is uploaded
 * through /v1/kuiper/fromDetailsImports/importTemplate, the rows through venus, and the box runs
 * the rows asynchronously through rbac's RoleImportProcess or user's UserImportProcess; failed rows
 * are listed with their message and painted into an error file. Also the "from details" import
 * /v1/kuiper/fromDetailsImports, which makes a form instance for each row it imports.
 */
class ImportBoxJobTest extends KuiperTestBase {

  /**
   * Row cells are placed by position, so data rows built against these headers must keep the same
   * column order.
   */
  private static final String ROLE_HEADER = "角色编号,角色名称,角色说明,是否系统角色,角色类型,角色状态,父角色编号";
  private static final String USER_HEADER = "账号,姓名,电话,身份证号,性别";

  /** Cells as text, the first row the header. */
  private static byte[] xlsx(String... rows) throws Exception {
    try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      Sheet sheet = workbook.createSheet("rows");
      for (int r = 0; r < rows.length; r++) {
        Row row = sheet.createRow(r);
        // The limit of -1 keeps trailing empty fields, so a row ending in a comma still has its
        // last column counted.
        String[] cells = rows[r].split(",", -1);
        for (int c = 0; c < cells.length; c++) {
          // An empty field creates no cell at all; for "a,,b" only cells 0 and 2 exist, which is
          // how the tests leave a required column blank.
          if (!cells[c].isEmpty()) {
            row.createCell(c).setCellValue(cells[c]);
          }
        }
      }
      // The workbook is written inside the try block, before both resources close, so the bytes
      // are complete when returned.
      workbook.write(out);
      return out.toByteArray();
    }
  }

  /**
   * Success is asserted first, with the whole answer as the message, so a refusal shows its reason
   * instead of failing later on null data.
   */
  private static JSONObject data(JSONObject answer) {
    assertTrue(answer.getBooleanValue("success"), answer.toJSONString());
    return answer.getJSONObject("data");
  }

  /** The import template of a list button, as the list page uploads it and finds it again. */
  private JSONObject importTemplate(String header, String listCode) throws Exception {
    // The upload's answer is only checked for success; the record used afterwards is the one found
    // again by list code, version and button code, and it supplies fileName and relativePath to
    // execute.
    data(call(multipart("/v1/kuiper/fromDetailsImports/importTemplate")
        .file(new MockMultipartFile("file", "template.xlsx", null, xlsx(header)))
        .param("listTemplateCode", listCode).param("listTemplateVersion", "1").param("buttonCode", "import")));
    return data(call(get("/v1/kuiper/fromDetailsImports/findTemplateByCode")
        .param("listTemplateCode", listCode).param("listTemplateVersion", "1").param("buttonCode", "import")));
  }

  /** Uploads the rows through venus and hands them to the box; answers the box record. */
  private JSONObject execute(Class<?> process, JSONObject template, byte[] rows) throws Exception {
    // The venus upload answers an array of stored files; the first one's fileName and
    // relativeLocal tell the box where the rows lie.
    JSONObject file = call(multipart("/v1/venus/files/fileUpload/kuiper")
        .file(new MockMultipartFile("file", "rows.xlsx", null, rows))).getJSONArray("data").getJSONObject(0);
    return call(post("/v1/kuiper/formDetailsImportBox/execute")
        .param("processClassName", process.getName())
        .param("originalFileName", "rows.xlsx")
        .param("fileName", file.getString("fileName"))
        .param("relativePath", file.getString("relativeLocal"))
        .param("templateFileName", template.getString("fileName"))
        .param("templateFileRelativePath", template.getString("relativePath")));
  }

  /** Waits until the async import leaves the state "started" (1). */
  private JSONObject await(String id) throws Exception {
    // At 100 polls 200 ms apart, the wait gives up after roughly 20 seconds with an
    // AssertionError.
    for (int i = 0; i < 100; i++) {
      JSONObject record = data(call(get("/v1/kuiper/formDetailsImportBox/" + id)));
      // Any state other than 1 ends the wait, whether the run finished or failed; callers assert
      // executeResult themselves.
      if (record.getIntValue("executeResult") != 1) {
        return record;
      }
      Thread.sleep(200);
    }
    throw new AssertionError("the import did not finish");
  }

  private List<String> errors(String id) throws Exception {
    // Each failed row becomes one string, such as "4:" followed by its message, so a test can
    // compare the whole list at once.
    JSONArray details = call(get("/v1/kuiper/formDetailsImportBox/details/" + id)).getJSONArray("data");
    return details.stream().map(d -> ((JSONObject) d).getIntValue("rowNum") + ":" + ((JSONObject) d).getString("errorMsg"))
        .collect(Collectors.toList());
  }

  @Test
  void rolesImportedThroughTheBox() throws Exception {
    // Base 36 gives a shorter suffix than the decimal nanoTime while staying unique per run.
    String s = Long.toString(System.nanoTime(), 36);
    JSONObject template = importTemplate(ROLE_HEADER, "roles" + s);
    // The header is sheet row 1, so the three data rows are rows 2 to 4. The child names the
    // parent's code in its last column. The third row leaves the role name blank, so its cell is
    // missing and row 4 is the one that fails.
    byte[] rows = xlsx(ROLE_HEADER,
        "p" + s + ",parent " + s + ",imported,否,功能角色,启用,",
        "c" + s + ",child " + s + ",,否,数据角色,禁用,p" + s,
        "x" + s + ",,no name,否,功能角色,启用,");
    JSONObject started = data(execute(RoleImportProcess.class, template, rows));
    String id = started.getString("id");
    JSONObject record = await(id);
    // The counts cover only data rows: two imported, one refused, three in all, with the header
    // not counted.
    assertEquals(2, record.getIntValue("successNum"), record.toJSONString());
    assertEquals(1, record.getIntValue("failedNum"));
    assertEquals(3, record.getIntValue("totalNum"));
    // The box ends in state 0 even though one row failed, so a partial failure does not mark the
    // whole run as failed.
    assertEquals(0, record.getIntValue("executeResult"));

    JSONObject parent = data(call(get("/v1/nebula/roles/findByCode").param("roleCode", "p" + s)));
    assertEquals("parent " + s, parent.getString("roleName"));
    // The role type text of the parent row is stored as 1, and the child's, asserted below, as 2.
    assertEquals(1, parent.getIntValue("roleType"));
    JSONObject child = data(call(get("/v1/nebula/roles/findByCode").param("roleCode", "c" + s)));
    assertEquals(2, child.getIntValue("roleType"));
    // The child's status text differs from the parent's and is stored as 0.
    assertEquals(0, child.getIntValue("tstatus"));
    // The refused row created no role, so the lookup answers with null data.
    assertNull(call(get("/v1/nebula/roles/findByCode").param("roleCode", "x" + s)).get("data"));

    // the row without a role name is reported with its row number, and painted into the error file
    assertEquals(List.of("4:角色名称不能为空"), errors(id));
    // The error file is a workbook, not JSON, so the raw response bytes are read through mockMvc
    // directly.
    byte[] errorFile = mockMvc.perform(asAdmin(get("/v1/kuiper/formDetailsImportBox/errorFile/" + id)))
        .andReturn().getResponse().getContentAsByteArray();
    try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(errorFile))) {
      // Index 1 is the row after the header; with only one failed row, it must hold that row's
      // cells together with its message.
      Row painted = workbook.getSheetAt(0).getRow(1);
      List<String> cells = new ArrayList<>();
      for (Cell cell : painted) {
        cells.add(cell.toString());
      }
      assertTrue(cells.contains("x" + s) && cells.contains("角色名称不能为空"), cells.toString());
    }
    // Newest first by start time, and the test only needs its own record somewhere in the page, so
    // other records on the page do not disturb it.
    JSONArray mine = call(get("/v1/kuiper/formDetailsImportBox/queryAll")
        .param("sort", "executeStartTime,desc")).getJSONObject("data").getJSONArray("content");
    assertTrue(mine.stream().anyMatch(r -> id.equals(((JSONObject) r).getString("id"))), mine.toJSONString());
  }

  @Test
  void usersImportedThroughTheBox() throws Exception {
    // Phone and ID number are left empty, so their cells are absent. The third row takes the
    // account admin, which already exists and makes row 4 fail.
    String s = Long.toString(System.nanoTime(), 36);
    JSONObject template = importTemplate(USER_HEADER, "users" + s);
    byte[] rows = xlsx(USER_HEADER,
        "a" + s + ",Ann " + s + ",,,女",
        "b" + s + ",Bob " + s + ",,,男",
        "admin,Someone,,,男");
    String id = data(execute(UserImportProcess.class, template, rows)).getString("id");
    JSONObject record = await(id);
    assertEquals(2, record.getIntValue("successNum"), record.toJSONString());
    assertEquals(1, record.getIntValue("failedNum"));

    JSONObject ann = data(call(get("/v1/nebula/users/findByAccount").param("account", "a" + s)));
    assertEquals("Ann " + s, ann.getString("userName"));
    // The gender text of the first row is stored as 2 and that of the second as 1.
    assertEquals(2, ann.getIntValue("gender"));
    assertEquals(1, data(call(get("/v1/nebula/users/findByAccount").param("account", "b" + s))).getIntValue("gender"));
    // an account that is already taken is refused row by row
    assertEquals(List.of("4:账号：admin，已存在"), errors(id));
  }

  @Test
  void numberColumnsReadFromTextWithAFraction() throws Exception {
    String s = Long.toString(System.nanoTime(), 36);
    JSONObject template = importTemplate("name,count,total", "lines" + s);
    // xlsx writes every cell as text, so "12.0" and "7.0" reach the box as strings and must become
    // the Integer 12 and the Long 7 of Line.
    String id = data(execute(ImportBoxDemoProcess.class, template, xlsx("name,count,total", "n" + s + ",12.0,7.0"))).getString("id");
    JSONObject record = await(id);
    // The error list is added to the message so that a failed conversion shows its row and reason.
    assertEquals(1, record.getIntValue("successNum"), record.toJSONString() + errors(id));
    // LINES is static and outlives single runs, so the line is picked by this run's name, not by
    // position.
    ImportBoxDemoProcess.Line line = ImportBoxDemoProcess.LINES.stream().filter(l -> ("n" + s).equals(l.getName())).findFirst().get();
    assertEquals(12, line.getCount());
    assertEquals(7L, line.getTotal());
  }

  @Test
  void xlsImportTemplateAccepted() throws Exception {
    String listCode = "xls" + System.nanoTime();
    byte[] xls;
    // HSSFWorkbook writes the older binary .xls format, unlike the xlsx helper.
    try (HSSFWorkbook workbook = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      workbook.createSheet("rows").createRow(0).createCell(0).setCellValue("name");
      workbook.write(out);
      xls = out.toByteArray();
    }
    JSONObject saved = data(call(multipart("/v1/kuiper/fromDetailsImports/importTemplate")
        .file(new MockMultipartFile("file", "template.xls", null, xls))
        .param("listTemplateCode", listCode).param("listTemplateVersion", "1").param("buttonCode", "import")));
    // The stored template keeps the .xls extension instead of being renamed.
    assertTrue(saved.getString("fileName").endsWith(".xls"), saved.toJSONString());
  }

  @Test
  void boxRefusesAClassThatIsNoImportProcess() throws Exception {
    JSONObject template = importTemplate(ROLE_HEADER, "roles" + System.nanoTime());
    // String is no FormDetailsImportBoxProcess, so execute is refused at once, before any row is
    // read; the header-only rows never matter.
    JSONObject answer = execute(String.class, template, xlsx(ROLE_HEADER));
    assertFalse(answer.getBooleanValue("success"));
    assertTrue(answer.getString("errorMsg").contains("FormDetailsImportBoxProcess"), answer.toJSONString());
  }

  @Test
  void fromDetailsImportMakesAFormInstancePerRow() throws Exception {
    // a form template with a layout; the instances follow the version asked for
    String model = "com.torvevio.platform.kuiper.entity.FromDetailsImportEntity";
    String version = "fd" + System.nanoTime();
    // The fresh version makes the form instances below traceable to this run's template. The
    // layout holds a single row with the fileName column.
    staticTemplateWithLayout(model, version, "{\"rows\":[{\"cols\":[\"fileName\"]}]}");

    // The demo process must appear among the offered process class names before it can be chosen
    // for the import.
    JSONArray processes = call(get("/v1/kuiper/fromDetailsImports/findProcessClassNames")).getJSONArray("data");
    assertTrue(processes.contains(FromDetailsDemoProcess.class.getName()), processes.toJSONString());
    // Both item names end with the version, which lets them be picked out of the shared ITEMS list
    // below.
    JSONObject imported = call(multipart("/v1/kuiper/fromDetailsImports")
        .file(new MockMultipartFile("file", "items.xlsx", null, xlsx("name", "one " + version, "two " + version)))
        .param("templateCode", model).param("templateVersion", version)
        .param("processClassName", FromDetailsDemoProcess.class.getName()));
    assertTrue(imported.getBooleanValue("success"), imported.toJSONString());
    // ITEMS is static and collects items of every run, so only this run's two are selected by
    // their version suffix.
    List<FromDetailsDemoProcess.Item> items = FromDetailsDemoProcess.ITEMS.stream()
        .filter(i -> i.getName().endsWith(version)).collect(Collectors.toList());
    assertEquals(2, items.size());
    for (FromDetailsDemoProcess.Item item : items) {
      // Each stored item carries the id of the form instance made for its row, and that instance
      // must have the version the import asked for.
      JSONObject page = data(call(get("/v1/kuiper/instances/findByConditions").param("instanceId", item.getFormInstanceId())));
      assertEquals(version, page.getJSONArray("content").getJSONObject(0).getString("cversion"), page.toJSONString());
    }

    // refused: rows that are no xlsx file, an import template that is no Excel file name
    JSONObject notExcel = call(multipart("/v1/kuiper/fromDetailsImports")
        .file(new MockMultipartFile("file", "items.xlsx", null, "name\none".getBytes(StandardCharsets.UTF_8)))
        .param("templateCode", model).param("templateVersion", version)
        .param("processClassName", FromDetailsDemoProcess.class.getName()));
    // The file is named items.xlsx but holds plain text, so the refusal comes from reading the
    // content as an OOXML workbook, not from the name.
    assertFalse(notExcel.getBooleanValue("success"));
    assertTrue(notExcel.getString("errorMsg").contains("OOXML"), notExcel.toJSONString());
    JSONObject csv = call(multipart("/v1/kuiper/fromDetailsImports/importTemplate")
        .file(new MockMultipartFile("file", "template.csv", null, xlsx("name")))
        .param("listTemplateCode", "csv" + version).param("listTemplateVersion", "1").param("buttonCode", "import"));
    // Here the content is a real xlsx workbook but the name ends in .csv, so the template is
    // refused on its extension alone.
    assertFalse(csv.getBooleanValue("success"));
    assertTrue(csv.getString("errorMsg").contains("扩展名仅支持xls和xlsx"), csv.toJSONString());
  }
}
