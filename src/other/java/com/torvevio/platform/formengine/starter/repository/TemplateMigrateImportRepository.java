/*
 * Looks up template migration imports by id or by code, and loads one import with its creator
 * fetched.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.TemplateMigrateImportEntity;
import com.torvevio.platform.formengine.starter.repository.internal.TemplateMigrateImportRepositoryCustom;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("TemplateMigrateImportRepository")
public interface TemplateMigrateImportRepository
		extends
			JpaRepository<TemplateMigrateImportEntity, String>,
			JpaSpecificationExecutor<TemplateMigrateImportEntity>,TemplateMigrateImportRepositoryCustom {

	/**
	 * Returns the entity itself, or null when no import has this id.
	 */
	TemplateMigrateImportEntity findById(String id);

	/**
	 * Several matches on code raise an exception.
	 */
	TemplateMigrateImportEntity findByCode(String code);
	
	/**
	 * Only creator is fetched; executor and analysisEntities are plain left joins that add rows
	 * without loading those associations, and distinct folds the rows back into one import.
	 */
	@Query("select distinct tmi from TemplateMigrateImportEntity tmi " 
			+ "left join fetch tmi.creator "
			+ "left join tmi.executor left join tmi.analysisEntities " + "where tmi.id = :id")
	TemplateMigrateImportEntity findDetailById(@Param("id") String id);

}
