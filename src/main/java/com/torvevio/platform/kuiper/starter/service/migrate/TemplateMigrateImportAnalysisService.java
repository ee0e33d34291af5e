package com.torvevio.platform.kuiper.starter.service.migrate;

import com.torvevio.platform.kuiper.entity.TemplateMigrateImportAnalysisEntity;

import java.util.List;

/**
 * <p>Description:导入数据分析Service</p>
 */
public interface TemplateMigrateImportAnalysisService {

    /**
     * <p>根据数据导入信息获取对应的分析结果信息<p/>
     *
     * @param importId 导入信息
     * @return 分析结果信息
     */
    public List<TemplateMigrateImportAnalysisEntity> findByImport(String importId);

    /**
     * <p>查询一份分析详情<p/>
     *
     * @param analysisId 分析编号
     * @return 分析详情
     */
    public TemplateMigrateImportAnalysisEntity findDetailById(String analysisId);

    /**
     * <p>进行一次数据导入分析，产生相应的导入变更内容<p/>
     *
     * @param importId 导入信息
     * @return 分析后的结果
     */
    public TemplateMigrateImportAnalysisEntity analysis(String importId);

}
