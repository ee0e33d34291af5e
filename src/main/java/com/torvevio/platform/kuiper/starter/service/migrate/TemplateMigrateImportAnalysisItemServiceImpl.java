/*
 * Reads and saves import-analysis item records through the repository. A blank analysis id gives
 * an empty list without a query. Saving flushes immediately, so the writes reach the database
 * before the method returns.
 */
package com.torvevio.platform.kuiper.starter.service.migrate;

import com.torvevio.platform.kuiper.entity.TemplateMigrateImportAnalysisItemEntity;
import com.torvevio.platform.kuiper.starter.repository.template.migrate.TemplateMigrateImportAnalysisItemRepository;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>Description:导入模板数据分析明细Service实现类</p>
 */
@Service("TemplateMigrateImportAnalysisItemService")
public class TemplateMigrateImportAnalysisItemServiceImpl implements TemplateMigrateImportAnalysisItemService {

    @Autowired
    private TemplateMigrateImportAnalysisItemRepository templateMigrateImportAnalysisItemRepository;

    @Override
    public List<TemplateMigrateImportAnalysisItemEntity> findByAnalysis(String analysisId) {
        // Null, empty and whitespace-only ids all take this branch and return a new empty list.
        if(StringUtils.isBlank(analysisId)) {
            return Lists.newArrayList();
        }
        return templateMigrateImportAnalysisItemRepository.findByAnalysisEntity(analysisId);
    }

    @Override
    public List<TemplateMigrateImportAnalysisItemEntity> save(List<TemplateMigrateImportAnalysisItemEntity> items) {
        // The entities returned by saveAll replace the argument, and flush then pushes the pending
        // inserts or updates before the list is returned.
        items = templateMigrateImportAnalysisItemRepository.saveAll(items);
        templateMigrateImportAnalysisItemRepository.flush();
        return items;
    }
}
