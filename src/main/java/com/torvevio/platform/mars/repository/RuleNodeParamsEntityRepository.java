/*
 * Repository for the parameters attached to a rule node. Both findDetails queries fetch the owning
 * node along with each parameter. An unknown node id gives an empty Set and an unknown parameter
 * id gives null.
 */
package com.torvevio.platform.mars.repository;

import com.torvevio.platform.mars.entity.RuleNodeParamsEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * RuleNodeParamsEntity的DAO查询操作对象
 */
@Repository("_RuleNodeParamsEntityRepository")
public interface RuleNodeParamsEntityRepository extends JpaRepository<RuleNodeParamsEntity, String>,
		JpaSpecificationExecutor<RuleNodeParamsEntity> {
	/**
	 * 根据指定的节点对象，获取该节点上相关的所有参数数据
	 * 
	 * @param nodeId 指定的节点的主属性
	 * @return 该节点上所有的参数数据
	 */
	@Query("select distinct ruleNodeParamsEntity from RuleNodeParamsEntity ruleNodeParamsEntity " +
			" left join fetch ruleNodeParamsEntity.node ruleNodeParamsEntity_node " +
			" where ruleNodeParamsEntity_node.id = :id")
	public Set<RuleNodeParamsEntity> findDetailsByNode(@Param("id") String nodeId);

	/**
	 * 根据主属性：id获取完整的RuleNodeParamsEntity对象
	 * 
	 * @param id 主属性
	 * @return id对应的RuleNodeParamsEntity对象
	 */
	@Query("select distinct ruleNodeParamsEntity from RuleNodeParamsEntity ruleNodeParamsEntity " +
			" left join fetch ruleNodeParamsEntity.node ruleNodeParamsEntity_node " +
			" where ruleNodeParamsEntity.id=:id ")
	public RuleNodeParamsEntity findDetailsById(@Param("id") String id);

	/**
	 * Removes every parameter row whose node_id is in the array, directly in the table, so JPA
	 * cascades and callbacks don't run and loaded parameter objects stay unchanged in the session.
	 * The caller must supply a transaction. A null entry deletes nothing, because SQL IN never
	 * matches null.
	 */
	@Modifying
	@Query(value = 
			  "delete from engine_rule_node_params where engine_rule_node_params.node_id in (:ruleNodeIds)" + 
			  " ", 
			  nativeQuery = true)
	public void deleteByRuleNodes(@Param("ruleNodeIds") String[] ruleNodeIds);
}
