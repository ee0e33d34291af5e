/*
 * Declares import analysis lookups by import id or by id with details, and running an analysis for
 * one import.
 */
package com.torvevio.platform.formengine.starter.service.migrate;

import com.torvevio.platform.formengine.entity.TemplateMigrateImportAnalysisEntity;

import java.util.List;

public interface TemplateMigrateImportAnalysisService {

    List<TemplateMigrateImportAnalysisEntity> findByImport(String importId);

    TemplateMigrateImportAnalysisEntity findDetailById(String id);

    TemplateMigrateImportAnalysisEntity analysis(String importId);
}
