/*
 * Repository for the links between rule nodes, each with one fromNode and one toNode. The JPQL
 * path rn.fromNode.code shows both ends are single-valued, so fetching them adds no extra rows and
 * these queries need no distinct. Links are found by start node id, end node id, link id, or the
 * codes of both ends. deleteByFromNodes removes links in bulk.
 */
package com.torvevio.platform.mars.repository;

import com.torvevio.platform.mars.entity.RuleNodeNextsEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * RuleNodeNextsEntity的DAO查询操作对象
 */
@Repository("_RuleNodeNextsEntityRepository")
public interface RuleNodeNextsEntityRepository extends JpaRepository<RuleNodeNextsEntity, String>,
		JpaSpecificationExecutor<RuleNodeNextsEntity> {
	/**
	 * 根据fromNode获取以该Node为起点的连线对象
	 * 
	 * @param fromNodeId 给定的起点的主属性
	 * @return 所有以该主属性为起点的连线对象
	 */
	@Query("from RuleNodeNextsEntity rn " +
			" left join fetch rn.fromNode fn " +
			" left join fetch rn.toNode tn " +
			" where fn.id = :id")
	public Set<RuleNodeNextsEntity> findDetailsByFromNode(@Param("id") String fromNodeId);

	/**
	 * 根据toNode获取以该Node为终点的连线对象
	 * 
	 * @param toNodeId 给定的终点的主属性
	 * @return 所有以该主属性为终点的连线对象
	 */
	@Query("select ruleNodeNextsEntity from RuleNodeNextsEntity ruleNodeNextsEntity " +
			" left join fetch ruleNodeNextsEntity.fromNode ruleNodeNextsEntity_fromNode " +
			" left join fetch ruleNodeNextsEntity.toNode ruleNodeNextsEntity_toNode " +
			" where ruleNodeNextsEntity_toNode.id = :id")
	public Set<RuleNodeNextsEntity> findDetailsByToNode(@Param("id") String toNodeId);

	/**
	 * 根据主属性：id获取完整的RuleNodeNextsEntity对象
	 * 
	 * @param id 主属性
	 * @return id对应的RuleNodeNextsEntity对象
	 */
	@Query("select ruleNodeNextsEntity from RuleNodeNextsEntity ruleNodeNextsEntity " +
			" left join fetch ruleNodeNextsEntity.fromNode ruleNodeNextsEntity_fromNode " +
			" left join fetch ruleNodeNextsEntity.toNode ruleNodeNextsEntity_toNode " +
			" where ruleNodeNextsEntity.id=:id ")
	public RuleNodeNextsEntity findDetailsById(@Param("id") String id);

	/**
	 * 根据连线起点和终点的编码，获取相关的连线基线
	 * 
	 * @param fromCode 起点的编码
	 * @param toCode   终点的编码
	 * @return 同时满足这两个编码的单一的连线基线
	 */
	@Query("from RuleNodeNextsEntity rn " +
			" where rn.fromNode.code = :fromCode and rn.toNode.code = :toCode ")
	public RuleNodeNextsEntity findByFromAndTo(@Param("fromCode") String fromCode, @Param("toCode") String toCode);

	/**
	 * Deletes with native SQL every link that starts at one of the given nodes; because only
	 * from_node_id is filtered, links from other nodes that end at these nodes are kept. The
	 * statement bypasses the session, so loaded RuleNodeNextsEntity objects keep their state, and
	 * it needs a transaction from the caller.
	 */
	@Modifying
	@Query(value = 
			  "delete from engine_rule_node_next where engine_rule_node_next.from_node_id in (:fromNodes) " + 
			  " ", 
			  nativeQuery = true)
	void deleteByFromNodes(@Param("fromNodes") String[] fromNodes);
}
