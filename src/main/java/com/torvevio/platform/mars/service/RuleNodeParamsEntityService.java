/*
 * Declares the operations for parameter records attached to rule nodes (RuleNodeParamsEntity). Six
 * methods carry @NebulaServiceMethod: the four create and update methods with WRITE scope, and
 * findDetailsByNode and findDetailsById with READ scope. findById, deleteById and
 * deleteByRuleNodes have no annotation. findDetailsByNode returns a Set, since one node key can
 * match several parameter records.
 */
package com.torvevio.platform.mars.service;

import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleNodeParamsEntity;

import java.util.Set;

/**
 * Both READ methods name only node in returnPropertiesFilter, the single association these records
 * carry. deleteByRuleNodes takes an array of rule node keys, not parameter keys, so one call
 * addresses all parameter records of each listed node. For example, an array of three node keys
 * covers the parameters of all three nodes.
 */
public interface RuleNodeParamsEntityService {
	/**
	 * 创建一个新的对象
	 *
	 * @param ruleNodeParamsEntity 要创建的对象
	 * @return 返回创建之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleNodeParamsEntityService.create",
			desc = "创建一个新的RuleNodeParamsEntity模型对象（包括了可能的第三方系统调用、复杂逻辑处理等）",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleNodeParamsEntity create(RuleNodeParamsEntity ruleNodeParamsEntity);

	/**
	 * 创建一个新的对象
	 *
	 * @param ruleNodeParamsEntity 要创建的对象
	 * @return 返回创建之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleNodeParamsEntityService.createForm",
			desc = "创建一个新的StudentEntity模型对象（默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleNodeParamsEntity createForm(RuleNodeParamsEntity ruleNodeParamsEntity);

	/**
	 * 更新一个已有的对象，新数据对象的主键必须有值
	 *
	 * @param ruleNodeParamsEntity 要更新的新数据对象，要求其主键属性必须有值。
	 * @return 返回更新之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleNodeParamsEntityService.update",
			desc = "更新一个已有的RuleNodeParamsEntity模型对象，其主键属性必须有值(1.1.4-release版本调整)。",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleNodeParamsEntity update(RuleNodeParamsEntity ruleNodeParamsEntity);

	/**
	 * 更新一个已有的对象，新数据对象的主键必须有值
	 *
	 * @param ruleNodeParamsEntity 要更新的新数据对象，要求其主键属性必须有值。
	 * @return 返回更新之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleNodeParamsEntityService.updateForm",
			desc = "该方法只用于处理业务表单信息，包括了主业务模型、其下的关联模型、分组信息和明细细信息等",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleNodeParamsEntity updateForm(RuleNodeParamsEntity ruleNodeParamsEntity);

	/**
	 * 按照主键进行删除，对外内部使用
	 *
	 * @param id 主键
	 */
	void deleteById(String id);

	/**
	 * 按照规则节点的主键进行删除，对外内部使用
	 *
	 * @param ruleNodes 节点服务定义的主键
	 */
	void deleteByRuleNodes(String[] ruleNodes);

	/**
	 * 按照关联的 对应的节点定义信息进行详情查询（包括关联信息）
	 *
	 * @param node 节点定义的主键
	 */
	@NebulaServiceMethod(
			name = "RuleNodeParamsEntityService.findDetailsByNode",
			desc = "按照关联的 对应的节点定义信息进行详情查询（包括关联信息）",
			returnPropertiesFilter = "node",
			scope = NebulaServiceMethod.ScopeType.READ
	)
	Set<RuleNodeParamsEntity> findDetailsByNode(@ServiceMethodParam(name = "node") String node);

	/**
	 * 按照主键进行详情查询（包括关联信息）
	 *
	 * @param id 主键
	 */
	@NebulaServiceMethod(
			name = "RuleNodeParamsEntityService.findDetailsById",
			desc = "按照主键进行详情查询（包括关联信息）",
			returnPropertiesFilter = "node",
			scope = NebulaServiceMethod.ScopeType.READ
	)
	RuleNodeParamsEntity findDetailsById(@ServiceMethodParam(name = "id") String id);

	/**
	 * 按照主键进行查询
	 *
	 * @param id 主键
	 */
	RuleNodeParamsEntity findById(String id);

}
