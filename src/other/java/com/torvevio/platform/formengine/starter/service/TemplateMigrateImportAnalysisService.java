package com.torvevio.platform.formengine.starter.service;

import com.torvevio.platform.formengine.entity.TemplateMigrateImportAnalysisEntity;

import java.util.List;

/**
 * 模板导入的分析主项服务
 */
public interface TemplateMigrateImportAnalysisService {
	/**
	 * 通过导入数据查询到当前导入的分析结果
	 * 
	 * @param importId
	 *            导入信息编号
	 * @return 当前分析集合
	 */
	public List<TemplateMigrateImportAnalysisEntity> findByImport(String importId);

	/**
	 * 通过导入的分析信息编号查询到分析信息详情
	 * 
	 * @param id
	 *            分析信息编号
	 * @return 当前分析信息
	 */
	public TemplateMigrateImportAnalysisEntity findDetailById(String id);

	/**
	 * 针对指定的模板导入数据编号进行分析
	 * 
	 * @param importId
	 *            导入编号
	 * @return 分析结果
	 */
	public TemplateMigrateImportAnalysisEntity analysis(String importId);
}
