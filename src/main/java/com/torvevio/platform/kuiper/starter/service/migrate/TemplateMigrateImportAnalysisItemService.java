package com.torvevio.platform.kuiper.starter.service.migrate;

import com.torvevio.platform.kuiper.entity.TemplateMigrateImportAnalysisItemEntity;

import java.util.List;

/**
 * <p>Description:导入模板数据分析明细Service</p>
 */
public interface TemplateMigrateImportAnalysisItemService {

    /**
     * <p>根据导入信息获取导入模板数据分析明细<p/>
     *
     * @param analysisId 导入分析信息
     * @return 导入模板数据分析明细
     */
    public List<TemplateMigrateImportAnalysisItemEntity> findByAnalysis(String analysisId);

    /**
     * <p>保存数据导入分析明细<p/>
     *
     * @param items 模板分析明细信息
     * @return 已经保存好的数据
     */
    public List<TemplateMigrateImportAnalysisItemEntity> save(List<TemplateMigrateImportAnalysisItemEntity> items);
}
