/*
 * Declares the contract for storing, bulk-deleting and querying the buttons that belong to a
 * template visibility record. Buttons are keyed by the visibility's id, and queries are further
 * narrowed by an integer layout type.
 */
package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.TemplateVisibilityButtonsEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityEntity;

import java.util.Set;

public interface TemplateVisibilityButtonService {
	/**
	 * 保存模板中可见的按钮
	 * @param templateVisibility
	 * @param templateVisibilityButtons
	 * @return
	 */
	Set<TemplateVisibilityButtonsEntity> save(TemplateVisibilityEntity templateVisibility,Set<TemplateVisibilityButtonsEntity> templateVisibilityButtons);

	/**
	 * 根据模板可见性id批量删除模板可见按钮
	 * @param templateVisibilityId
	 */
	void deleteByVisibilityId(String templateVisibilityId);


	/**
	 * 根据模板可见性id查询模板可见按钮
	 * @param templateVisibilityId
	 * @param layoutType
	 * @return
	 */
	Set<TemplateVisibilityButtonsEntity> findByVisibilityIdAndLayoutType(String templateVisibilityId, Integer layoutType);
}
