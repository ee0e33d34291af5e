/*
 * Declares exporting selected templates and front files into a byte array.
 */
package com.torvevio.platform.kuiper.starter.service.migrate;

public interface TemplateMigrateExportService {public byte[] export(String[] templateFormIds, String[] listTemplateIds, String[] frontFileIds, Boolean[] exportItems);
}
