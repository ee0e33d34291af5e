/*
 * Drives two import paths end to end. Template imports upload a zip to the formengine endpoints,
 * run an analysis on the upload, then execute it. Kuiper imports upload with a numeric dataType
 * and execute with a mode. Round-trip tests first create data and export it, either through the
 * export endpoint or by calling MigrateExportService directly. They then import it and check which
 * versions exist afterwards. Direct service calls need SecurityUtils.setPrincipal first, and the
 * form template export also runs inside a TransactionTemplate. The remaining tests feed unknown or
 * malformed input and check the error texts.
 */
package com.torvevio.platform.kuiper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.kuiper.starter.service.migrate.MigrateExportService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Template migration import: a zip exported by the program is uploaded, analysed and executed
 * through /v1/formengine/migrationImports and /v1/formengine/migrationImportAnalysis; kuiper's own
 * data (page flows, list and form templates) goes through /v1/kuiper/migrationsImport and core's import
 * service.
 */
class MigrateImportJobTest extends KuiperTestBase {

  /**
   * Called directly rather than over MockMvc, so the kuiper import tests receive the zip bytes of
   * page flows and templates as a byte array.
   */
  @Autowired
  private MigrateExportService kuiperMigrateExportService;

  /**
   * Used only to wrap the form template export in a transaction.
   */
  @Autowired
  private PlatformTransactionManager transactionManager;

  /**
   * Sends the zip as the multipart part "file". The code is the upload's number and must not have
   * been used before; migrateDesc is free text.
   */
  private JSONObject templateUpload(String code, byte[] zip) throws Exception {
    return call(multipart("/v1/formengine/migrationImports/upload").file(new MockMultipartFile("file", "export.zip", "application/zip", zip))
        .param("code", code).param("migrateDesc", "list templates " + code));
  }

  /**
   * The tests use dataType 9 for page flows, 7 for list templates and 6 for form templates, and
   * expect 99 to be refused.
   */
  private JSONObject kuiperUpload(byte[] zip, int dataType) throws Exception {
    return call(multipart("/v1/kuiper/migrationsImport/upload").file(new MockMultipartFile("file", "export.zip", "application/zip", zip))
        .param("dataType", String.valueOf(dataType)));
  }

  /**
   * The tests use mode 0 to re-create deleted page flows and mode 1 to add "_1" versions beside
   * templates that still exist.
   */
  private JSONObject kuiperExecute(String id, int mode) throws Exception {
    return call(post("/v1/kuiper/migrationsImport/execute").param("id", id).param("mode", String.valueOf(mode)));
  }

  @Test
  void exportedListTemplatesAnalysedAndImportedAsNewVersions() throws Exception {
    String code = "mi" + System.nanoTime();
    String first = listTemplateWithContent(code);
    String second = listTemplateWithContent(code + "b");
    byte[] zip = mockMvc.perform(asAdmin(get("/v1/kuiper/migrateExports/export").param("listTemplateIds", first, second)))
        .andReturn().getResponse().getContentAsByteArray();

    // Uploading alone imports nothing; "executed" stays false until the execute call below.
    JSONObject uploaded = templateUpload(code, zip);
    assertTrue(uploaded.getBooleanValue("success"), uploaded.toJSONString());
    String importId = uploaded.getJSONObject("data").getString("id");
    assertFalse(uploaded.getJSONObject("data").getBooleanValue("executed"));
    // an upload code is used once only
    JSONObject again = templateUpload(code, zip);
    assertFalse(again.getBooleanValue("success"));
    assertTrue(again.getString("errorMsg").contains("编号已存在"), again.toJSONString());

    // both templates exist with the same code and version, so the analysis plans an update for each
    JSONObject analysis = call(post("/v1/formengine/migrationImportAnalysis/analysis").param("templateMigrateImportId", importId));
    assertTrue(analysis.getBooleanValue("success"), analysis.toJSONString());
    // Both counts are 2: the zip holds two list templates, and both are still present in the
    // database they were exported from.
    assertEquals(2, analysis.getJSONObject("data").getIntValue("listTotalNum"), analysis.toJSONString());
    assertEquals(2, analysis.getJSONObject("data").getIntValue("listUpdateNum"), analysis.toJSONString());
    String analysisId = analysis.getJSONObject("data").getString("id");
    // The detail holds one analysis item per template, so two here.
    JSONObject detail = call(get("/v1/formengine/migrationImportAnalysis/findDetailById").param("analysisId", analysisId));
    assertEquals(2, detail.getJSONObject("data").getJSONArray("analysisItemEntities").size(), detail.toJSONString());
    JSONObject byImport = call(get("/v1/formengine/migrationImportAnalysis/findByImportId").param("templateMigrateImportId", importId));
    // One analysis was run for this upload, so the lookup by import id returns a single-element
    // array.
    assertEquals(1, byImport.getJSONArray("data").size(), byImport.toJSONString());

    JSONObject executed = call(post("/v1/formengine/migrationImports/execute").param("templateMigrateImportId", importId));
    assertTrue(executed.getBooleanValue("success"), executed.toJSONString());
    assertTrue(executed.getJSONObject("data").getBooleanValue("executed"));
    // The executor stored on the upload is expected to be the requesting user, admin.
    assertEquals("admin", executed.getJSONObject("data").getString("executor"));
    // each template came back as version 1.0M with the exported layout
    for (String each : new String[] {code, code + "b"}) {
      JSONObject content = call(get("/v1/kuiper/listTemplates/findContentByCodeAndCversion").param("code", each).param("cversion", "1.0M"));
      // The imported columns must equal the template's code, which shows that the new version
      // carries the exported content.
      assertEquals(each, content.getJSONObject("data").getString("columns"), content.toJSONString());
    }
    // The filter combines code, executed flag, creator and executor. Exactly one upload matches,
    // since the second upload with this code was refused.
    JSONObject found = call(get("/v1/formengine/migrationImports/findByConditions").param("code", code).param("executed", "true")
        .param("creator", "admin").param("executor", "admin"));
    assertEquals(1, found.getJSONObject("data").getIntValue("totalElements"), found.toJSONString());
  }

  @Test
  void exportedFormTemplateImportedBackAsNewVersion() throws Exception {
    String version = "mfi" + System.nanoTime();
    // The layout embeds the version string, so the imported layout can later be recognised by a
    // substring search.
    String id = staticTemplateWithLayout(MODEL, version, "{\"rows\":[{\"cols\":[\"" + version + "\"]}]}").getString("id");
    // Three exportItems flags are sent, with only the first true.
    byte[] zip = mockMvc.perform(asAdmin(get("/v1/kuiper/migrateExports/export").param("templateFormIds", id)
        .param("exportItems", "true", "false", "false")))
        .andReturn().getResponse().getContentAsByteArray();
    String importId = templateUpload(version, zip).getJSONObject("data").getString("id");
    JSONObject analysis = call(post("/v1/formengine/migrationImportAnalysis/analysis").param("templateMigrateImportId", importId));
    assertTrue(analysis.getBooleanValue("success"), analysis.toJSONString());
    JSONObject executed = call(post("/v1/formengine/migrationImports/execute").param("templateMigrateImportId", importId));
    assertTrue(executed.getBooleanValue("success"), executed.toJSONString());
    // the version exists already, so the template comes back as version "M" with the exported layout
    String newId = call(get("/v1/kuiper/templates/findDetailsByCodeAndVersion").param("code", MODEL).param("version", version + "M"))
        .getJSONObject("data").getString("id");
    // The whole JSON answer is searched for the version, so the check holds wherever in the layout
    // that text sits.
    JSONObject layout = call(get("/v1/kuiper/templateLayouts/findDetailsByTemplateId").param("templateId", newId).param("layoutType", "1"));
    assertTrue(layout.toJSONString().contains(version), layout.toJSONString());
  }

  @Test
  void uploadHoldingAnotherClassIsRefusedByAnalysisAndExecution() throws Exception {
    // one form is announced, but a plain URI stands where the template should be
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("serial.in"));
      // The object stream writes into the current zip entry, and closing the zip stream at the end
      // of the try also closes that entry.
      ObjectOutputStream oos = new ObjectOutputStream(zip);
      oos.writeInt(1);
      oos.writeInt(0);
      oos.writeInt(0);
      // A java.net.URI is serializable but is not a template class. Both analysis and execution
      // are expected to reject it with the same text naming java.net.URI.
      oos.writeObject(URI.create("http://localhost/"));
      // ObjectOutputStream buffers its block data, so without this flush the header ints and the
      // object might not reach the zip entry before it closes.
      oos.flush();
    }
    String code = "mic" + System.nanoTime();
    // The upload's id is used without checking success; the contents are first judged at analysis
    // and execution.
    String importId = templateUpload(code, bytes.toByteArray()).getJSONObject("data").getString("id");
    JSONObject analysis = call(post("/v1/formengine/migrationImportAnalysis/analysis").param("templateMigrateImportId", importId));
    assertFalse(analysis.getBooleanValue("success"));
    assertTrue(analysis.getString("errorMsg").contains("java.net.URI; 不支持导入的数据类型"), analysis.toJSONString());
    JSONObject executed = call(post("/v1/formengine/migrationImports/execute").param("templateMigrateImportId", importId));
    assertFalse(executed.getBooleanValue("success"));
    assertTrue(executed.getString("errorMsg").contains("java.net.URI; 不支持导入的数据类型"), executed.toJSONString());
  }

  @Test
  void analysisOfAnUnknownUploadIsRefused() throws Exception {
    // The nanoTime suffix makes sure no upload record exists under this id.
    JSONObject analysis = call(post("/v1/formengine/migrationImportAnalysis/analysis").param("templateMigrateImportId", "none" + System.nanoTime()));
    assertFalse(analysis.getBooleanValue("success"));
    assertTrue(analysis.getString("errorMsg").contains("上传记录不能为空"), analysis.toJSONString());
  }

  /**
   * The content's second line ends with the code, so each flow's stored content contains its own
   * code. The round-trip test later searches for it.
   */
  private String pageFlow(String code) throws Exception {
    JSONObject pageFlow = new JSONObject();
    pageFlow.put("code", code);
    pageFlow.put("name", "flow " + code);
    pageFlow.put("pageCount", "2");
    pageFlow.put("lineCount", "1");
    pageFlow.put("pageFlowContent", "{\"pages\":[\"a\",\"b\"],\"lines\":[[\"a\",\"" + code + "\"]]}");
    JSONObject created = call(post("/v1/kuiper/pageFlows").contentType(MediaType.APPLICATION_JSON).content(pageFlow.toJSONString()));
    assertTrue(created.getBooleanValue("success"), created.toJSONString());
    return created.getJSONObject("data").getString("id");
  }

  @Test
  void exportedPageFlowsDeletedAndImportedBack() throws Exception {
    String code = "mpf" + System.nanoTime();
    String first = pageFlow(code);
    String second = pageFlow(code + "b");
    // the export service records its user from the thread's login, as an export made by the admin
    SecurityUtils.setPrincipal("admin");
    // The export returns the zip bytes directly, with no HTTP response in between.
    byte[] zip = kuiperMigrateExportService.exportPageFlow(new String[] {first, second});
    // Both flows are deleted before the import, so the import must create them anew, which is why
    // createCount is expected to be 2.
    assertTrue(call(delete("/v1/kuiper/pageFlows/" + first)).getBooleanValue("success"));
    assertTrue(call(delete("/v1/kuiper/pageFlows/" + second)).getBooleanValue("success"));

    JSONObject uploaded = kuiperUpload(zip, 9);
    assertTrue(uploaded.getBooleanValue("success"), uploaded.toJSONString());
    String importId = uploaded.getJSONObject("data").getString("id");
    // Mode 0 on flows that no longer exist creates them.
    JSONObject executed = kuiperExecute(importId, 0);
    assertTrue(executed.getBooleanValue("success"), executed.toJSONString());
    JSONObject detail = executed.getJSONObject("data").getJSONObject("detail");
    assertEquals(2, detail.getIntValue("createCount"), detail.toJSONString());
    for (String each : new String[] {code, code + "b"}) {
      JSONObject found = call(get("/v1/kuiper/pageFlows/findDetailsByCode").param("code", each));
      assertTrue(found.getJSONObject("data").getString("pageFlowContent").contains(each), found.toJSONString());
    }
    JSONObject details = call(get("/v1/kuiper/migrationsImport/findDetailsById").param("id", importId));
    // After a successful run the stored record is expected to report executeResult 1.
    assertEquals(1, details.getJSONObject("data").getIntValue("executeResult"), details.toJSONString());

    // an import runs once only
    JSONObject twice = kuiperExecute(importId, 0);
    assertFalse(twice.getBooleanValue("success"));
    assertTrue(twice.getString("errorMsg").contains("已经执行过"), twice.toJSONString());
  }

  @Test
  void exportedListTemplatesImportedAsAddedVersions() throws Exception {
    String code = "mil" + System.nanoTime();
    String first = listTemplateWithContent(code);
    String second = listTemplateWithContent(code + "b");
    // The export service takes its user from the thread's login, so the principal is set before
    // calling it directly.
    SecurityUtils.setPrincipal("admin");
    byte[] zip = kuiperMigrateExportService.exportListTempate(new String[] {first, second});

    String importId = kuiperUpload(zip, 7).getJSONObject("data").getString("id");
    // Mode 1 with both templates still present leaves the old versions and adds "1.0_1" beside
    // each.
    JSONObject executed = kuiperExecute(importId, 1);
    assertEquals(2, executed.getJSONObject("data").getJSONObject("detail").getIntValue("createCount"), executed.toJSONString());
    // both exist already, so each is added as a new version "_1"
    for (String each : new String[] {code, code + "b"}) {
      JSONObject content = call(get("/v1/kuiper/listTemplates/findContentByCodeAndCversion").param("code", each).param("cversion", "1.0_1"));
      assertEquals(each, content.getJSONObject("data").getString("columns"), content.toJSONString());
    }
    // The dataType given at upload is stored with the record, so this import is listed among those
    // of type 7.
    JSONArray byType = call(get("/v1/kuiper/migrationsImport/findDetailsByDataType").param("dataType", "7")).getJSONArray("data");
    assertTrue(byType.stream().anyMatch(i -> importId.equals(((JSONObject) i).getString("id"))), byType.toJSONString());
  }


  @Test
  void exportedFormTemplatesImportedAsAddedVersions() throws Exception {
    String version = "mif" + System.nanoTime();
    // each layout names its version, to be found again after the import
    String first = staticTemplateWithLayout(MODEL, version, "{\"rows\":[{\"cols\":[\"" + version + "\"]}]}").getString("id");
    String second = staticTemplateWithLayout(MODEL, version + "b", "{\"rows\":[{\"cols\":[\"" + version + "b\"]}]}").getString("id");
    SecurityUtils.setPrincipal("admin");
    // the templates' associations load lazily, in one session as a request has it
    byte[] zip = new TransactionTemplate(transactionManager).execute(
        status -> kuiperMigrateExportService.exportFormTemplate(new String[] {first, second}));

    // 6 marks the zip as form templates for the kuiper import.
    String importId = kuiperUpload(zip, 6).getJSONObject("data").getString("id");
    JSONObject executed = kuiperExecute(importId, 1);
    assertEquals(2, executed.getJSONObject("data").getJSONObject("detail").getIntValue("createCount"), executed.toJSONString());
    // both exist already, so each is added as a new version "_1" with the exported layout
    for (String each : new String[] {version, version + "b"}) {
      JSONObject found = call(get("/v1/kuiper/templates/findDetailsByCodeAndVersion").param("code", MODEL).param("version", each + "_1"));
      String id = found.getJSONObject("data").getString("id");
      JSONObject layout = call(get("/v1/kuiper/templateLayouts/findDetailsByTemplateId").param("templateId", id).param("layoutType", "1"));
      assertTrue(layout.toJSONString().contains(each), layout.toJSONString());
    }
  }

  @Test
  void uploadOfAnUnsupportedTypeIsRefused() throws Exception {
    // The single byte is only a placeholder file; the expected refusal names the data type, 99,
    // which the import does not support.
    JSONObject uploaded = kuiperUpload(new byte[] {1}, 99);
    assertFalse(uploaded.getBooleanValue("success"));
    assertTrue(uploaded.getString("errorMsg").contains("不支持的数据类型"), uploaded.toJSONString());
  }
}
