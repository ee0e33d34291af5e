/*
 * Reads the item sub-tables of dynamic templates. The findDetails queries fetch-join each item's
 * properties and relations and use select distinct so that an item repeated by those joins appears
 * once. They filter by one template id, a set of template ids, one item id or the owning group id.
 * findParentById instead fetches the parent template and group of a single item.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.TemplateItemEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 动态模板子表属性持久层
 *
 */
@Repository
public interface TemplateItemRepository extends JpaRepository<TemplateItemEntity, String>,
		JpaSpecificationExecutor<TemplateItemEntity> {

	/**
	 * 根据动态模板的ID，查询出该动态模板对应的所有的子表相关信息
	 *
	 * @param templateId 动态模板的主键ID
	 * @return 子表信息的详细列表
	 */
	@Query(" select distinct items from TemplateItemEntity items " 
			+ " left join fetch items.properties p "
			+ " left join fetch items.relations r "
			+ " where items.parentTemplate.id = :templateId ")
	Set<TemplateItemEntity> findDetailsByParentTemplate(@Param("templateId") String templateId);

	/**
	 * 根据批量的动态模板信息，查询出批量模板中的，子表的详细列表
	 *
	 * @param templateIds 指定的动态模板主键ID集合
	 * @return 子表信息的详细列表
	 */
	@Query(" select distinct items from TemplateItemEntity items " 
			+ " left join fetch items.properties p "
			+ " left join fetch items.relations r "
			+ " where items.parentTemplate.id in (:templateIds) ")
	Set<TemplateItemEntity> findDetailsByParentTemplates(@Param("templateIds") Set<String> templateIds);

	/**
	 * 根据子表属性的ID，查询子表属性的详细列表
	 *
	 * @param templateItemId 子表属性的主键ID
	 * @return 查询出的子表详细属性
	 */
	@Query(" select distinct items from TemplateItemEntity items " 
			+ " left join fetch items.properties p "
			+ " left join fetch items.relations r "
			+ " where items.id = :templateItemId ")
	TemplateItemEntity findDetailsById(@Param("templateItemId") String templateItemId);

	/**
	 * 根据属性分组信息，查询该组对应的属性列表
	 *
	 * @param groupId 属性分组的主键ID
	 * @return 该分组对应的属性列表
	 */
	@Query(" select distinct items from TemplateItemEntity items " 
			+ " left join fetch items.properties p "
			+ " left join fetch items.relations r "
			+ " where items.parentGroup.id = :groupId ")
	Set<TemplateItemEntity> findDetailsByParentGroup(@Param("groupId") String groupId);
	
	/**
	 * Both joins are left joins on single-valued associations, so an item with no parent group is
	 * still returned with that group null, and an unknown id yields null rather than an exception.
	 */
	@Query(" select distinct items from TemplateItemEntity items " 
			+ " left join fetch items.parentTemplate pt "
			+ " left join fetch items.parentGroup pg "
			+ " where items.id = :templateItemId ")
	TemplateItemEntity findParentById(@Param("templateItemId") String templateItemId);
}
