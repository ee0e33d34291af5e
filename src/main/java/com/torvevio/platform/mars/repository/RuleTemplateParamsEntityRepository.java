/*
 * Repository for the parameters defined on a node template. Both findDetails queries fetch the
 * owning templateNode together with each parameter, and deleteByTemplateNode clears all of a
 * template's parameters in one native statement.
 */
package com.torvevio.platform.mars.repository;

import com.torvevio.platform.mars.entity.RuleTemplateParamsEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * RuleTemplateParamsEntity的DAO查询操作对象
 */
@Repository("_RuleTemplateParamsEntityRepository")
public interface RuleTemplateParamsEntityRepository extends JpaRepository<RuleTemplateParamsEntity, String>,
		JpaSpecificationExecutor<RuleTemplateParamsEntity> {
	/**
	 * 根据模板节点的主属性，获取该模板节点上的所有RuleTemplateParamsEntity对象
	 * 
	 * @param templateNodeId 模板节点主属性
	 * @return 该模板节点上的所有参数对象
	 */
	@Query("select ruleTemplateParamsEntity from RuleTemplateParamsEntity ruleTemplateParamsEntity " +
			" left join fetch ruleTemplateParamsEntity.templateNode ruleTemplateParamsEntity_templateNode " +
			" where ruleTemplateParamsEntity_templateNode.id = :id")
	public Set<RuleTemplateParamsEntity> findDetailsByTemplateNode(@Param("id") String templateNodeId);

	/**
	 * 根据主属性：id获取完整的RuleTemplateParamsEntity对象
	 * 
	 * @param id 主属性
	 * @return id对应的RuleTemplateParamsEntity对象
	 */
	@Query("select ruleTemplateParamsEntity from RuleTemplateParamsEntity ruleTemplateParamsEntity " +
			" left join fetch ruleTemplateParamsEntity.templateNode ruleTemplateParamsEntity_templateNode " +
			" where ruleTemplateParamsEntity.id=:id ")
	public RuleTemplateParamsEntity findDetailsById(@Param("id") String id);

	/**
	 * Deletes every parameter of one template with native SQL, matching node_template_id by
	 * equality, so a null id deletes nothing. The rows are removed without JPA callbacks or
	 * cascades, and RuleTemplateParamsEntity objects already loaded in the session are left as
	 * they were. As a modifying query it needs a transaction from the caller.
	 */
	@Modifying
	@Query(value = 
			  "delete from engine_rule_template_params where engine_rule_template_params.node_template_id = :templateNodeId" + 
			  " ", 
			  nativeQuery = true)
	void deleteByTemplateNode(@Param("templateNodeId") String templateNodeId);
}
