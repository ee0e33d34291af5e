/*
 * Declares lookup of import analysis items by analysis id and batch saving of items, returning the
 * saved list.
 */
package com.torvevio.platform.formengine.starter.service.migrate;

import com.torvevio.platform.formengine.entity.TemplateMigrateImportAnalysisItemEntity;

import java.util.List;

public interface TemplateMigrateImportAnalysisItemService {

    List<TemplateMigrateImportAnalysisItemEntity> findByAnalysis(String analysisId);

    List<TemplateMigrateImportAnalysisItemEntity> save(List<TemplateMigrateImportAnalysisItemEntity> itemEntityList);
}
