/*
 * Finds the items of one template migration import analysis, each with its parent analysis
 * fetched.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.TemplateMigrateImportAnalysisItemEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("TemplateMigrateImportAnalysisItemRepository")
public interface TemplateMigrateImportAnalysisItemRepository
		extends JpaRepository<TemplateMigrateImportAnalysisItemEntity, String>,
		JpaSpecificationExecutor<TemplateMigrateImportAnalysisItemEntity> {

	/**
	 * Filtering on the fetched analysis alias means items with no analysis never appear; an
	 * unknown id gives an empty list.
	 */
	@Query("from TemplateMigrateImportAnalysisItemEntity item  "
			+ "left join fetch item.analysisEntity ae where ae.id = :analysisId")
	public List<TemplateMigrateImportAnalysisItemEntity> findByAnalysisEntity(@Param("analysisId") String analysisId);

}
