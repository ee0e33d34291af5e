package com.torvevio.platform.formengine.starter.service.migrate;

/**
 * Builds the export from the given applications, forms, versions and hasRels, and returns it as a
 * byte array.
 */
public interface TemplateMigrateExportService {
    byte[] export(String[] applications, String[] formCodes, String[] formVersionCodes, Boolean[] hasRels);
}
