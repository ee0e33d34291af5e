/*
 * Finds Excel-related template item records by template, group or item id through derived queries.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.TemplateItemExcelEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface TemplateItemExcelRepository
		extends JpaRepository<TemplateItemExcelEntity, String>, JpaSpecificationExecutor<TemplateItemExcelEntity> {

	/**
	 * Every record with this templateId; an empty list if none.
	 */
	public List<TemplateItemExcelEntity> findByTemplateId(String templateId);

	public List<TemplateItemExcelEntity> findByTemplateGroupId(String templateGroupId);

	/**
	 * Expects at most one record per item id; several matches raise an exception.
	 */
	public TemplateItemExcelEntity findByTemplateItemId(String templateItemId);
}
