/*
 * Loads template migration import analyses with their items and parent import fetched, either all
 * analyses of one import or one analysis by id.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.TemplateMigrateImportAnalysisEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("TemplateMigrateImportAnalysisRepository")
public interface TemplateMigrateImportAnalysisRepository extends
		JpaRepository<TemplateMigrateImportAnalysisEntity, String>, JpaSpecificationExecutor<TemplateMigrateImportAnalysisEntity> {

	/**
	 * Newest analyses first; distinct collapses the row per item that the collection join creates.
	 */
	@Query("select distinct ae from TemplateMigrateImportAnalysisEntity ae "
			+ "left join fetch ae.analysisItemEntities aea "
			+ "left join fetch ae.templateMigrateImportEntity ie "
			+ "where ie.id = :importId "
			+ "order by ae.createTime desc ")
	List<TemplateMigrateImportAnalysisEntity> findByImport(@Param("importId") String importId);

	/**
	 * Loads one analysis with its import and items; null when the id is unknown.
	 */
	@Query("from TemplateMigrateImportAnalysisEntity ae "
			+ "left join fetch ae.templateMigrateImportEntity ie "
			+ "left join fetch ae.analysisItemEntities "
			+ "where ae.id = :id ")
	TemplateMigrateImportAnalysisEntity findDetailById(@Param("id") String id);

}
