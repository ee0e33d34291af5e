/*
 * Exercises the migration export endpoint through MockMvc as the admin. One test exports two newly
 * made list templates and reads the entry names from the returned zip. The other calls the
 * endpoint with no ids and checks the JSON refusal. Codes come from System.nanoTime, so repeated
 * runs against one database do not clash.
 */
package com.torvevio.platform.kuiper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/**
 * Template migration export /v1/kuiper/migrateExports/export: list templates with their layout
 * files are packed into a zip, with the serialized index "serial.in" last.
 */
class MigrateExportJobTest extends KuiperTestBase {

  @Test
  void listTemplatesExportedAsZip() throws Exception {
    // The second template's code is this one plus "b", so the two templates stay distinct while
    // sharing a recognisable prefix.
    String code = "mx" + System.nanoTime();
    String first = listTemplateWithContent(code);
    String second = listTemplateWithContent(code + "b");
    byte[] zip = mockMvc.perform(asAdmin(get("/v1/kuiper/migrateExports/export").param("listTemplateIds", first, second)))
        .andReturn().getResponse().getContentAsByteArray();
    // Only entry names are gathered, so these checks cover which entries are present, not their
    // order.
    Set<String> names = new HashSet<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        names.add(entry.getName());
      }
    }
    // The failure message appends the raw bytes read as UTF-8, so a JSON error body returned in
    // place of a zip shows up in the report.
    assertTrue(names.stream().anyMatch(n -> n.endsWith("serial.in")), names.toString() + new String(zip, StandardCharsets.UTF_8));
    // Each template's layout is expected in an entry whose name ends with the template id plus
    // ".txt".
    assertTrue(names.stream().anyMatch(n -> n.endsWith(first + ".txt")), names.toString());
    assertTrue(names.stream().anyMatch(n -> n.endsWith(second + ".txt")), names.toString());
  }

  @Test
  void exportWithoutIdsIsRefused() throws Exception {
    String body = mockMvc.perform(asAdmin(get("/v1/kuiper/migrateExports/export"))).andReturn().getResponse()
        .getContentAsString(StandardCharsets.UTF_8);
    JSONObject answer = JSON.parseObject(body);
    // Fastjson's getBooleanValue yields false for a missing key, so this also holds when the body
    // carries no "success" at all.
    assertFalse(answer.getBooleanValue("success"));
    assertTrue(answer.getString("errorMsg").contains("至少需要导出"), body);
  }
}
