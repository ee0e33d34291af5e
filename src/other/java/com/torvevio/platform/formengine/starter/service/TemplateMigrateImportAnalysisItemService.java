package com.torvevio.platform.formengine.starter.service;

import com.torvevio.platform.formengine.entity.TemplateMigrateImportAnalysisItemEntity;

import java.util.List;

/**
 * 模板导入分析子项服务
 */
public interface TemplateMigrateImportAnalysisItemService {
	/**
	 * 根据导入父分析数据查询当前分析子项列表
	 * 
	 * @param analysisId
	 *            父分析信息编号
	 * @return 当前分析的子项集合
	 */
	public List<TemplateMigrateImportAnalysisItemEntity> findByAnalysis(String analysisId);

	/**
	 * 批量保存分析子项
	 * 
	 * @param items
	 *            需要保存的分析子项
	 * @return 保存之后的集合
	 */
	public List<TemplateMigrateImportAnalysisItemEntity> save(List<TemplateMigrateImportAnalysisItemEntity> items);
}
