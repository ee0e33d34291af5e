/*
 * Loads template groups with their nested detail in one query, or a single group together with the
 * template it belongs to.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.TemplateGroupEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 模板组持久层对象
 */
@Repository
public interface TemplateGroupRepository
		extends JpaRepository<TemplateGroupEntity, String>, JpaSpecificationExecutor<TemplateGroupEntity> {

	/**
	 * Fetches each group's properties and relations plus its items with their own properties and
	 * relations; distinct and the Set return remove the duplicate group rows the nested joins
	 * create.
	 */
	@Query("select distinct groups from TemplateGroupEntity groups  " + "left join fetch groups.properties p  "
			+ "left join fetch groups.relations r  " + "left join fetch groups.itemRelations items  "
			+ "left join fetch items.properties ip  " + "left join fetch items.relations ir  "
			+ "where groups.parentTemplate.id = :templateId ")
	public Set<TemplateGroupEntity> findDetailsByParentTemplate(@Param("templateId") String templateId);

	/**
	 * Fetches the parent template with the group; null when no group has this id.
	 */
	@Query("select distinct groups from TemplateGroupEntity groups  left join fetch groups.parentTemplate pt  "
			+ "where groups.id = :id ")
	public TemplateGroupEntity findParentById(@Param("id") String id);

}
