/*
 * Tests the Excel import and export engine through the demo process registered under code "demo",
 * and the import-template HTTP routes. signIn sets, and signOut clears, tenant "default", an
 * authenticated operator whose user2 record is created when missing, and a mock request bound to
 * the thread. Workbooks are built in memory by xlsx or xls, stored through the file service by
 * stored, and handed to ImportService. Async jobs are polled through await until their record
 * reports an end. DemoExcelProcess.ROWS is the shared sink the assertions read, so tests that
 * count its rows clear it first.
 */
package com.torvevio.platform.imports;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.common.util.tenant.TenantContextHolder;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.imports.local.dto.ExportDto;
import com.torvevio.platform.imports.local.dto.ImportDto;
import com.torvevio.platform.imports.local.entity.ExportEntity;
import com.torvevio.platform.imports.local.entity.ImportEntity;
import com.torvevio.platform.imports.local.service.ExportService;
import com.torvevio.platform.imports.local.service.ImportService;
import com.torvevio.platform.user2.entity.UserEntity;
import com.torvevio.platform.user2.repository.UserRepository;
import com.torvevio.platform.venus.common.service.file.FileHandleService;
import com.torvevio.platform.venus.common.vo.OrdinaryFileVo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** Imports: templates through /v1/importTemplateController, Excel import and export through the engine's services. */
class ImportsJobTest extends PlatformTestBase {

  /**
   * The account the tests sign in as; signIn creates a user2 record for it when none exists.
   */
  private static final String OPERATOR = "importsoperator";

  @Autowired
  private ImportService importService;
  @Autowired
  private ExportService exportService;
  @Autowired
  private FileHandleService fileHandleService;
  @Autowired
  private UserRepository userRepository;
  /**
   * The file service's root folder; the temporary-file test looks under its tmp folder.
   */
  @Value("${venus.fileRoot}")
  private String fileRoot;

  /** The engine's services run as a signed-in user2 user of the tenant, on a web request. */
  @BeforeEach
  void signIn() {
    // The tenant must be set before TenantUtils.getTenantCode is read in the lookup below.
    TenantContextHolder.setApp("default");
    // The principal's name is OPERATOR, the same account the lookup below must find.
    SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(OPERATOR, null, "ADMIN"));
    // The engine works on the current web request, so one is bound to the test thread.
    RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
    // the engine checks the operator through user2's lookup by tenant and account
    if (userRepository.findByTenantCodeAndAccount(TenantUtils.getTenantCode(), OPERATOR) == null) {
      UserEntity admin = new UserEntity();
      admin.setTenantCode(TenantUtils.getTenantCode());
      admin.setAccount(OPERATOR);
      admin.setUserName(OPERATOR);
      admin.setPassword("-");
      // saveAndFlush writes the row at once, so the engine's lookup sees it.
      userRepository.saveAndFlush(admin);
    }
  }

  @AfterEach
  void signOut() {
    // Clearing all three holders keeps this thread's identity, request and tenant from reaching
    // the next test.
    SecurityContextHolder.clearContext();
    RequestContextHolder.resetRequestAttributes();
    TenantContextHolder.clean();
  }

  /** Cells as text: the engine reads integers only as plain digits (POI writes numbers as "3.0"). */
  private static byte[] xlsx(String[]... rows) throws Exception {
    try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      Sheet sheet = workbook.createSheet("rows");
      // Row r of the sheet holds rows[r], so rows[0] is the header line that the demo bean's
      // startRow 1 skips.
      for (int r = 0; r < rows.length; r++) {
        Row row = sheet.createRow(r);
        for (int c = 0; c < rows[r].length; c++) {
          row.createCell(c).setCellValue(rows[r][c]);
        }
      }
      workbook.write(out);
      return out.toByteArray();
    }
  }

  /** An old .xls workbook, one sheet per name, each with the row (name, "3") under an empty header. */
  private static byte[] xls(String... names) throws Exception {
    try (HSSFWorkbook workbook = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      for (int s = 0; s < names.length; s++) {
        // Row 1, not 0, so each sheet's data sits where the demo bean's startRow 1 begins reading.
        Row row = workbook.createSheet("s" + s).createRow(1);
        row.createCell(0).setCellValue(names[s]);
        row.createCell(1).setCellValue("3");
      }
      workbook.write(out);
      return out.toByteArray();
    }
  }

  /**
   * Saves the bytes through the file service under a unique nanoTime file name and returns an
   * ImportDto naming the demo process and the stored file's name and relative path.
   */
  private ImportDto stored(byte[] xlsx) {
    OrdinaryFileVo file = fileHandleService.fileUpload("imports", "admin", null, "rows.xlsx", System.nanoTime() + ".xlsx", xlsx);
    ImportDto dto = new ImportDto();
    dto.setCode("demo");
    dto.setOriginalFileName("rows.xlsx");
    dto.setFileName(file.getFileName());
    dto.setRelativePath(file.getRelativeLocal());
    return dto;
  }

  /**
   * Polls up to 100 times at 100 ms, about ten seconds, and returns the first non-null value; the
   * supplier gives null while the job is not done.
   */
  private static <T> T await(Supplier<T> done) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      T value = done.get();
      if (value != null) {
        return value;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("the async job did not finish");
  }

  @Test
  void templatesCreateUpdateGetDownload() throws Exception {
    // A header-only workbook is enough for a template, and the download must return these exact
    // bytes.
    byte[] template = xlsx(new String[] {"name", "amount"});
    OrdinaryFileVo file = fileHandleService.fileUpload("imports", "admin", null, "t.xlsx", System.nanoTime() + ".xlsx", template);
    String code = "tpl" + System.nanoTime();
    JSONObject body = new JSONObject();
    body.put("code", code);
    body.put("fileName", file.getFileName());
    body.put("relativeLocal", file.getRelativeLocal());
    JSONObject created = call(post("/v1/importTemplateController").contentType(MediaType.APPLICATION_JSON).content(body.toJSONString()));
    assertTrue(created.getBooleanValue("success"), created.toJSONString());
    String id = created.getJSONObject("data").getString("id");
    // The patch reuses the create body with the id added and a new originalFileName, which the get
    // then reads back.
    body.put("id", id);
    body.put("originalFileName", "rows template.xlsx");
    assertTrue(call(patch("/v1/importTemplateController").contentType(MediaType.APPLICATION_JSON).content(body.toJSONString()))
        .getBooleanValue("success"));
    assertEquals("rows template.xlsx", call(get("/v1/importTemplateController/" + id)).getJSONObject("data").getString("originalFileName"));
    assertArrayEquals(template, mockMvc.perform(asAdmin(get("/v1/importTemplateController/download").param("code", code)))
        .andReturn().getResponse().getContentAsByteArray());

    // refused: a template without its file path, a second template of the same code, an unknown id
    body.remove("id");
    // The clone lets relativeLocal be removed without touching body, which the duplicate-code
    // attempt still needs whole.
    JSONObject noPath = body.clone();
    noPath.remove("relativeLocal");
    assertFalse(call(post("/v1/importTemplateController").contentType(MediaType.APPLICATION_JSON).content(noPath.toJSONString()))
        .getBooleanValue("success"));
    // body still holds the same code, so this second create is refused as a duplicate.
    assertFalse(call(post("/v1/importTemplateController").contentType(MediaType.APPLICATION_JSON).content(body.toJSONString()))
        .getBooleanValue("success"));
    assertFalse(call(get("/v1/importTemplateController/none")).getBooleanValue("success"));
  }

  @Test
  void excelImportValidateSyncAsyncListCancel() throws Exception {
    DemoExcelProcess.ROWS.clear();
    ImportDto dto = stored(xlsx(new String[] {"name", "amount"}, new String[] {"apple", "3"}, new String[] {"pear", "5"}));
    // Validation gives three entries for this three-row sheet, one more than the two data rows the
    // import keeps.
    assertEquals(3, ((Collection<?>) importService.validation(dto, new HashMap<>())).size());

    ImportEntity sync = importService.executeSync(dto, new HashMap<>());
    // executeResult 2 marks a finished run; successNum counts the two data rows, the header having
    // been skipped.
    assertEquals(2, sync.getExecuteResult());
    assertEquals(2, sync.getSuccessNum());
    assertEquals(2, DemoExcelProcess.ROWS.size());
    assertEquals("pear", DemoExcelProcess.ROWS.get(1).getName());
    // The amount came from the text cell "5" and is read into the Integer field.
    assertEquals(5, DemoExcelProcess.ROWS.get(1).getAmount());

    // The async run hands the rows to dataHandle one by one, adding the same two rows again.
    String asyncId = importService.executeAsync(dto, new HashMap<>()).getId();
    ImportEntity async = await(() -> {
      ImportEntity e = importService.findById(asyncId);
      // executeResult 1 is taken as still running, so await keeps polling until it changes.
      return e.getExecuteResult() == 1 ? null : e;
    });
    assertEquals(2, async.getExecuteResult());
    assertEquals(2, async.getTotalNum());
    // Two rows from the sync run plus two from the async one.
    assertEquals(4, DemoExcelProcess.ROWS.size());
    assertTrue(importService.queryPage(PageRequest.of(0, 50)).getContent().stream().anyMatch(e -> asyncId.equals(e.getId())));

    importService.cancelById(asyncId);
    // Cancelling a job that has already finished sets its executeResult to 0.
    assertEquals(0, importService.findById(asyncId).getExecuteResult());
    importService.deleteById(asyncId);
    assertFalse(importService.queryPage(PageRequest.of(0, 50)).getContent().stream().anyMatch(e -> asyncId.equals(e.getId())));

    // refused: no business code; a row without the name the bean requires fails the import
    dto.setCode(" ");
    assertThrows(IllegalArgumentException.class, () -> importService.executeSync(dto, new HashMap<>()));
    ImportDto blank = stored(xlsx(new String[] {"name", "amount"}, new String[] {"", "1"}));
    assertThrows(RuntimeException.class, () -> importService.executeSync(blank, new HashMap<>()));
    // Still four: neither refused import added anything to ROWS.
    assertEquals(4, DemoExcelProcess.ROWS.size());
  }

  @Test
  void asyncImportPausedAfterARowKeepsItsPause() throws Exception {
    ImportDto dto = stored(xlsx(new String[] {"name", "amount"}, new String[] {"apple", "3"}, new String[] {"pear", "5"}));
    // reached tells the test that a row has been handed over; resume holds the import thread
    // inside dataHandle until the cancel is in.
    DemoExcelProcess.reached = new CountDownLatch(1);
    DemoExcelProcess.resume = new CountDownLatch(1);
    try {
      String id = importService.executeAsync(dto, new HashMap<>()).getId();
      // Waits until the first row, apple, is being handled, so the cancel lands in the middle of
      // the import.
      assertTrue(DemoExcelProcess.reached.await(10, TimeUnit.SECONDS));
      importService.cancelById(id);
      // Lets the import go on after the cancel; it must stop before the second row.
      DemoExcelProcess.resume.countDown();
      ImportEntity paused = await(() -> {
        ImportEntity e = importService.findById(id);
        // Polls the end time rather than executeResult, which the cancel has already set to 0 and
        // which would end the wait before the job stops.
        return e.getExecuteEndTime() == null ? null : e;
      });
      assertEquals(0, paused.getExecuteResult());
      // One success: apple was handled before the pause, pear never.
      assertEquals(1, paused.getSuccessNum());
    } finally {
      // Resetting the latches stops later async imports from waiting in dataHandle, which holds
      // only while resume is set.
      DemoExcelProcess.reached = null;
      DemoExcelProcess.resume = null;
    }
  }

  /** The .xlsx reader lets go of the import's temporary copy: no open file of the JVM points there afterwards. */
  @Test
  void xlsxImportLeavesNoTemporaryFileOpen() throws Exception {
    importService.executeSync(stored(xlsx(new String[] {"name", "amount"}, new String[] {"apple", "3"})), new HashMap<>());
    // The tmp folder under the file root, where the import's temporary copy lives.
    String tmp = new File(fileRoot, "tmp").getPath();
    // /proc/self/fd holds one link per open descriptor of this process, so the check relies on
    // Linux; File::exists drops links whose target is no file on disk, such as sockets and pipes.
    for (File fd : new File("/proc/self/fd").listFiles(File::exists)) {
      String target = Files.readSymbolicLink(fd.toPath()).toString();
      assertFalse(target.startsWith(tmp), target);
    }
  }

  @Test
  void xlsImportReadsItsFirstSheetAndStopsAtABadRow() throws Exception {
    DemoExcelProcess.ROWS.clear();
    // Only the first sheet, s0, is read: three sheets give totalNum 1 and the single row apple.
    assertEquals(1, importService.executeSync(stored(xls("apple", "plum", "fig")), new HashMap<>()).getTotalNum());
    assertEquals("apple", DemoExcelProcess.ROWS.get(0).getName());
    // The first sheet's name cell is empty, which the bean's nullable = false refuses, so the
    // second sheet, plum, is never reached.
    ImportDto blank = stored(xls("", "plum"));
    assertThrows(RuntimeException.class, () -> importService.executeSync(blank, new HashMap<>()));
    // Still the single apple row: the failed import added nothing.
    assertEquals(1, DemoExcelProcess.ROWS.size());
  }

  @Test
  void excelExportSyncAsyncDownload() throws Exception {
    DemoExcelProcess.ROWS.clear();
    // Amounts are the name lengths: fig 3, kiwi 4, lime 4.
    for (String name : new String[] {"fig", "kiwi", "lime"}) {
      DemoExcelProcess.Row row = new DemoExcelProcess.Row();
      row.setName(name);
      row.setAmount(name.length());
      DemoExcelProcess.ROWS.add(row);
    }
    ExportDto dto = new ExportDto();
    dto.setCode("demo");
    ExportEntity sync = exportService.exportSync(dto, new HashMap<>());
    assertEquals(2, sync.getExecuteResult());
    // The file name is the bean's excelName, demo, with the .xlsx extension.
    assertEquals("demo.xlsx", sync.getDownloadFileName());
    assertRows(exportService.download(sync.getId()));

    // async: one row a page (the bean's pageSize), so the engine pages through all three
    String asyncId = exportService.exportAsync(dto, new HashMap<>()).getId();
    ExportEntity async = await(() -> {
      ExportEntity e = exportService.findById(asyncId);
      return e.getExecuteResult() == 1 ? null : e;
    });
    assertEquals(2, async.getExecuteResult());
    assertRows(exportService.download(asyncId));
    assertTrue(exportService.queryPage(PageRequest.of(0, 50)).getContent().stream().anyMatch(e -> asyncId.equals(e.getId())));

    // refused: cancelling a sync export, a code no process serves
    assertThrows(IllegalArgumentException.class, () -> exportService.cancel(sync.getId()));
    dto.setCode("none");
    // A code no process serves ends in a NullPointerException rather than an argument error.
    assertThrows(NullPointerException.class, () -> exportService.exportSync(dto, new HashMap<>()));
  }

  /**
   * Reads the sheet named by the bean's sheetName: row 0 holds the titles and rows 1 to 3 hold
   * ROWS in order, so row 3 is lime and row 2 is kiwi with amount 4.
   */
  private static void assertRows(byte[] xlsx) throws Exception {
    try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
      Sheet sheet = workbook.getSheet("rows");
      assertEquals("amount", sheet.getRow(0).getCell(1).getStringCellValue());
      assertEquals("lime", sheet.getRow(3).getCell(0).getStringCellValue());
      // amount is an Integer field, so the export writes a numeric cell, read back as 4.0, which
      // equals 4.
      assertEquals(4, sheet.getRow(2).getCell(1).getNumericCellValue());
    }
  }
}
