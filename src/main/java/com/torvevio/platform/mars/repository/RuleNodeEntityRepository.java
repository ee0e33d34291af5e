/*
 * Repository for rule nodes, each an instance of a template node inside one rule definition. Every
 * findDetails query join-fetches the node's templateNode and definition, so both are filled in on
 * the returned objects, and distinct keeps each node once. Nodes are looked up by template node
 * id, definition id, node id or code. deleteByIds is the only write, issued as native SQL against
 * the node table.
 */
package com.torvevio.platform.mars.repository;

import com.torvevio.platform.mars.entity.RuleNodeEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * RuleNodeEntity的DAO查询操作对象
 */
@Repository("_RuleNodeEntityRepository")
public interface RuleNodeEntityRepository extends JpaRepository<RuleNodeEntity, String>,
		JpaSpecificationExecutor<RuleNodeEntity> {
	/**
	 * 根据模板节点获取相关的节点，这些节点往往是模板节点在规则中所使用的一个实例而已
	 * 
	 * @param templateNodeId 给定的模板节点的主属性
	 * @return 所有使用该模板具体实例化之后的相关对象
	 */
	@Query("select distinct ruleNodeEntity from RuleNodeEntity ruleNodeEntity " +
			" left join fetch ruleNodeEntity.templateNode ruleNodeEntity_templateNode " +
			" left join fetch ruleNodeEntity.definition ruleNodeEntity_definition " +
			" where ruleNodeEntity_templateNode.id = :id")
	public Set<RuleNodeEntity> findDetailsByTemplateNode(@Param("id") String templateNodeId);

	/**
	 * 根据规则，获取所有的规则集合
	 * 
	 * @param definitionId 规则的主属性ID
	 * @return 所有相关的规则集合对象
	 */
	@Query("select distinct ruleNodeEntity from RuleNodeEntity ruleNodeEntity " +
			" left join fetch ruleNodeEntity.templateNode ruleNodeEntity_templateNode " +
			" left join fetch ruleNodeEntity.definition ruleNodeEntity_definition " +
			" where ruleNodeEntity_definition.id = :id")
	public Set<RuleNodeEntity> findDetailsByDefinition(@Param("id") String definitionId);

	/**
	 * 根据主属性：id获取完整的RuleNodeEntity对象
	 * 
	 * @param id 主属性
	 * @return id对应的RuleNodeEntity对象
	 */
	@Query("select distinct ruleNodeEntity from RuleNodeEntity ruleNodeEntity " +
			" left join fetch ruleNodeEntity.templateNode ruleNodeEntity_templateNode " +
			" left join fetch ruleNodeEntity.definition ruleNodeEntity_definition " +
			" where ruleNodeEntity.id=:id ")
	public RuleNodeEntity findDetailsById(@Param("id") String id);

	/**
	 * 获取指定编号的单一的RuleNodeEntity对象
	 * 
	 * @param code 编号
	 * @return 指定的单一的RuleNodeEntity对象
	 */
	@Query("from RuleNodeEntity r " +
			" where r.code=:code  ")
	public RuleNodeEntity findByCode(@Param("code") String code);

	/**
	 * Native SQL removes the rows straight from the table, outside the persistence context, so no
	 * entity callbacks or JPA cascades run and RuleNodeEntity objects already loaded in the
	 * session keep their state. As a modifying query it needs a transaction opened by the caller.
	 * Ids that match no row are ignored and duplicates match once; the count of deleted rows is
	 * discarded because the method returns void.
	 */
	@Modifying
	@Query(value = 
			  "delete from engine_rule_nodes where engine_rule_nodes.id in (:ids)",
			  nativeQuery = true)
	void deleteByIds(@Param("ids") String[] ids);
}
