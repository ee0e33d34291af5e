/*
 * Tests migration round trips. A definition is exported to zip bytes, then deleted or changed,
 * uploaded back as an import record and executed, and finally checked for its exported state.
 * @WithMockUser supplies a signed-in admin to every test. upload wraps the bytes as export.zip
 * with a data type code: 3 for environment variables and 1 for code rules.
 */
package com.torvevio.platform.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvevio.platform.PlatformTestBase;
import com.torvevio.platform.core.entity.CodeRuleEntity;
import com.torvevio.platform.core.entity.EnvironmentVariableEntity;
import com.torvevio.platform.core.entity.MigrateImportEntity;
import com.torvevio.platform.core.service.CodeRuleService;
import com.torvevio.platform.core.service.EnvironmentVariableService;
import com.torvevio.platform.core.service.migrate.MigrateExportService;
import com.torvevio.platform.core.service.migrate.MigrateImportService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.test.context.support.WithMockUser;

/** Migration: definitions exported to a zip and imported back (code rules with their scripts, environment variables). */
@WithMockUser("admin")
class MigrationJobTest extends PlatformTestBase {

  @Autowired
  private MigrateExportService migrateExportService;

  @Autowired
  private MigrateImportService migrateImportService;

  @Autowired
  private CodeRuleService codeRuleService;

  @Autowired
  private EnvironmentVariableService environmentVariableService;

  private MigrateImportEntity upload(byte[] zip, int dataType) {
    return migrateImportService.upload(new MockMultipartFile("file", "export.zip", "application/zip", zip), dataType, "admin");
  }

  @Test
  void environmentVariablesExportedAndImportedBack() {
    String key = "menv" + System.nanoTime();
    EnvironmentVariableEntity env = new EnvironmentVariableEntity();
    env.setParamKey(key);
    env.setParamValue("exported");
    env = environmentVariableService.save(env);
    // Exports the listed ids; the bytes must not be empty.
    byte[] zip = migrateExportService.exportEnv(new String[] {env.getId()});
    assertTrue(zip.length > 0);
    // Deleting first means only the import can bring the key back for the lookup below.
    environmentVariableService.delete(env.getId());

    MigrateImportEntity imported = upload(zip, 3);
    // The execute call takes 1 as its second argument here and 2 for code rules.
    migrateImportService.execute(imported.getId(), 1, "admin");
    assertEquals("exported", environmentVariableService.findByKey(key).getParamValue());
    // an import runs once only
    assertThrows(IllegalArgumentException.class, () -> migrateImportService.execute(imported.getId(), 1, "admin"));
  }

  @Test
  void codeRulesExportedAndImportedBack() {
    String ruleCode = "mrule" + System.nanoTime();
    CodeRuleEntity rule = new CodeRuleEntity();
    rule.setRuleCode(ruleCode);
    rule.setRuleName(ruleCode);
    rule.setLanguage("groovy");
    rule = codeRuleService.create(rule);
    // The content is set after create, and this content is what the export captures.
    codeRuleService.updateContent(rule.getId(), "return 'A-1'");
    byte[] zip = migrateExportService.exportCodeRule(new String[] {rule.getId()});
    // Changed after the export, so invoke returns B-2 until the import brings A-1 back.
    codeRuleService.updateContent(rule.getId(), "return 'B-2'");
    assertEquals("B-2", codeRuleService.invoke(ruleCode));

    MigrateImportEntity imported = upload(zip, 1);
    assertNotNull(imported.getId());
    migrateImportService.execute(imported.getId(), 2, "admin");
    assertEquals("A-1", codeRuleService.invoke(ruleCode));
    // an unknown data type is refused
    assertThrows(RuntimeException.class, () -> upload(zip, 99));
  }
}
