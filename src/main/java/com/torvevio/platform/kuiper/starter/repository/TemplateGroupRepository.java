/*
 * Loads the attribute groups of dynamic templates with their full subtree in one query: the
 * group's properties and relations, its item relations, and each item's properties and relations.
 * select distinct collapses the repeated rows that these collection fetch joins produce, so each
 * group appears once in the returned Set. The batch variant filters on a set of template ids
 * instead of one.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 动态模板一般属性分组持久层
 *
 */
@Repository
public interface TemplateGroupRepository extends JpaRepository<TemplateGroupEntity, String>,
		JpaSpecificationExecutor<TemplateGroupEntity> {

	/**
	 * 根据动态模板ID，获取关联的所有属性分组信息。会根据条件，返回相关联的分组属性信息
	 *
	 * @param templateId 动态模板的主键ID
	 * @return 该模板的所有的属性分组信息列表
	 */
	@Query("select distinct groups from TemplateGroupEntity groups "
	        + " left join fetch groups.properties p "
	        + " left join fetch groups.relations r "
	        + " left join fetch groups.itemRelations items "
	        + " left join fetch items.properties ip "
	        + " left join fetch items.relations ir "
	        + " where groups.parentTemplate.id = :templateId ")
	Set<TemplateGroupEntity> findDetailsByParentTemplate(@Param("templateId") String templateId);

	/**
	 * 根据批量的模板信息，查询模板的分组信息的详细列表
	 * 
	 * @param templateIds
	 *            动态模板的主键ID集合
	 * @return 查询到的详细的属性列表信息
	 */
	@Query("select distinct groups from TemplateGroupEntity groups "
	        + " left join fetch groups.properties p "
	        + " left join fetch groups.relations r "
	        + " left join fetch groups.itemRelations items "
	        + " left join fetch items.properties ip "
	        + " left join fetch items.relations ir "
	        + " where groups.parentTemplate.id in (:templateIds) ")
	Set<TemplateGroupEntity> findDetailsByParentTemplates(@Param("templateIds") Set<String> templateIds);

	/**
	 * Fetches one group with only its parent template loaded, for callers that need the owning
	 * template but not the properties; Spring Data returns null when no group has that id.
	 */
	@Query("select distinct groups from TemplateGroupEntity groups "
			+ " left join fetch groups.parentTemplate pt "
			+ " where groups.id = :id ")
	TemplateGroupEntity findParentById(@Param("id") String id);
}
