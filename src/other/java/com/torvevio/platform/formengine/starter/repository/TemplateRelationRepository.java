/*
 * Finds template relations by the item, group or template they belong to, fetching that owner with
 * each relation.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.TemplateRelationEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 模板关联关系持久层对象
 */
@Repository("MainModelRPropertyRepository")
public interface TemplateRelationRepository
		extends JpaRepository<TemplateRelationEntity, String>, JpaSpecificationExecutor<TemplateRelationEntity> {

	/**
	 * The where clause on the fetched alias drops relations without a current item.
	 */
	@Query("from TemplateRelationEntity r left join fetch r.currentItem c where c.id = :currentItemId")
	public Set<TemplateRelationEntity> findByCurrentItem(@Param("currentItemId") String currentItemId);

	/**
	 * Same lookup keyed on the current group.
	 */
	@Query("from TemplateRelationEntity r left join fetch r.currentGroup p where p.id = :currentGroupId")
	public Set<TemplateRelationEntity> findByCurrentGroup(@Param("currentGroupId") String currentGroupId);

	/**
	 * Same lookup keyed on the current template.
	 */
	@Query("from TemplateRelationEntity r left join fetch r.currentTemplate t where t.id = :currentTemplateId")
	public Set<TemplateRelationEntity> findByCurrentTemplate(@Param("currentTemplateId") String currentTemplateId);

}
