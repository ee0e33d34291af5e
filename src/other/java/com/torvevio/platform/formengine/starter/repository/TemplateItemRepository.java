/*
 * Loads template items with their properties and relations fetched, selected by parent template,
 * parent group or item id. It can also load one item with its parent template and parent group
 * instead of its collections.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.TemplateItemEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 模板项持久层对象
 */
@Repository
public interface TemplateItemRepository
		extends JpaRepository<TemplateItemEntity, String>, JpaSpecificationExecutor<TemplateItemEntity> {

	/**
	 * All items of a template; distinct and the Set drop the repeats the two collection joins
	 * produce.
	 */
	@Query(" select distinct items from TemplateItemEntity items  " + "left join fetch items.properties p  "
			+ "left join fetch items.relations r  " + "where items.parentTemplate.id = :templateId ")
	public Set<TemplateItemEntity> findDetailsByParentTemplate(@Param("templateId") String templateId);
	
	/**
	 * Same fetch for a single item; null when the id is unknown.
	 */
	@Query(" select distinct items from TemplateItemEntity items  " + "left join fetch items.properties p  "
			+ "left join fetch items.relations r  " + "where items.id = :templateItemId ")
	public TemplateItemEntity findDetailsById(@Param("templateItemId") String templateItemId);

	/**
	 * Items under one group, fetched the same way as findDetailsByParentTemplate.
	 */
	@Query(" select distinct items from TemplateItemEntity items  " + "left join fetch items.properties p  "
			+ "left join fetch items.relations r  " + "where items.parentGroup.id = :groupId ")
	public Set<TemplateItemEntity> findDetailsByParentGroup(@Param("groupId") String groupId);

	/**
	 * Fetches the parent template and group without the collections; the left joins keep items
	 * lacking either.
	 */
	@Query(" select distinct items from TemplateItemEntity items  left join fetch items.parentTemplate pt "
			+ " left join fetch items.parentGroup pg  "
			+ "where items.id = :templateItemId ")
	TemplateItemEntity findParentById(@Param("templateItemId") String templateItemId);
}
