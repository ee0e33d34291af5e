/*
 * Reads and deletes the layouts attached to a form template, either all of them or the one of a
 * given layout type.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.TemplateLayoutEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface TemplateLayoutRepository
		extends JpaRepository<TemplateLayoutEntity, String>, JpaSpecificationExecutor<TemplateLayoutEntity> {

	/**
	 * Filtering on the fetched template alias drops layouts that have no template.
	 */
	@Query("select tle from TemplateLayoutEntity tle  left join fetch tle.template t where t.id = :templateId")
	Set<TemplateLayoutEntity> findByTemplateId(@Param("templateId") String templateId);
	
	/**
	 * Expects at most one layout per template and layoutType: none gives null, a second match
	 * raises an exception.
	 */
	@Query("select tle from TemplateLayoutEntity tle  left join fetch tle.template t where t.id = :templateId and tle.layoutType = :layoutType ")
	TemplateLayoutEntity findByTemplateIdAndType(@Param("templateId") String templateId, @Param("layoutType") Integer layoutType);

	/**
	 * Native delete of the template's layout rows; layouts already loaded in the EntityManager
	 * stay there.
	 */
	@Modifying
	@Query(value = "delete from engine_form_layout where engine_form_layout.template_id = :templateId", nativeQuery = true)
	void deleteByTemplateId(@Param("templateId") String templateId);
}
