/*
 * Declares the operations for connection records between rule nodes (RuleNodeNextsEntity), each
 * holding a fromNode and a toNode reference. Seven methods carry @NebulaServiceMethod: create,
 * createForm, update and updateForm with WRITE scope, plus findDetailsByFromNode,
 * findDetailsByToNode and findDetailsById with READ scope. The lookups by either endpoint return a
 * Set, because one node can start or end several connections. The four unannotated methods are
 * findById, findByFromAndTo, deleteById and deleteByFromNodes. findByFromAndTo takes two node keys
 * and returns one entity, so it addresses a single connection by its pair of endpoints.
 */
package com.torvevio.platform.mars.service;

import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleNodeNextsEntity;

import java.util.Set;

/**
 * Every READ method lists fromNode,toNode in returnPropertiesFilter, while the write methods leave
 * it empty. Two methods delete records. deleteById removes one connection by its own key.
 * deleteByFromNodes takes an array of node keys, one per starting node, rather than connection
 * keys. For example, passing the keys of two starting nodes addresses every connection that begins
 * at either of them, whatever its toNode.
 */
public interface RuleNodeNextsEntityService {
	/**
	 * 创建一个新的对象
	 *
	 * @param ruleNodeNextsEntity 要创建的对象
	 * @return 返回创建之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleNodeNextsEntityService.create",
			desc = "创建一个新的RuleNodeNextsEntity模型对象（包括了可能的第三方系统调用、复杂逻辑处理等）",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleNodeNextsEntity create(RuleNodeNextsEntity ruleNodeNextsEntity);

	/**
	 * 创建一个新的对象
	 *
	 * @param ruleNodeNextsEntity 要创建的对象
	 * @return 返回创建之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleNodeNextsEntityService.createForm",
			desc = "创建一个新的StudentEntity模型对象（默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleNodeNextsEntity createForm(RuleNodeNextsEntity ruleNodeNextsEntity);

	/**
	 * 更新一个已有的对象，新数据对象的主键必须有值
	 *
	 * @param ruleNodeNextsEntity 要更新的新数据对象，要求其主键属性必须有值。
	 * @return 返回更新之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleNodeNextsEntityService.update",
			desc = "更新一个已有的RuleNodeNextsEntity模型对象，其主键属性必须有值(1.1.4-release版本调整)。",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleNodeNextsEntity update(RuleNodeNextsEntity ruleNodeNextsEntity);

	/**
	 * 更新一个已有的对象，新数据对象的主键必须有值
	 *
	 * @param ruleNodeNextsEntity 要更新的新数据对象，要求其主键属性必须有值。
	 * @return 返回更新之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleNodeNextsEntityService.updateForm",
			desc = "该方法只用于处理业务表单信息，包括了主业务模型、其下的关联模型、分组信息和明细细信息等",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleNodeNextsEntity updateForm(RuleNodeNextsEntity ruleNodeNextsEntity);

	/**
	 * 按照关联的 该连接线对应的开始信息（起始节点）进行详情查询（包括关联信息）
	 *
	 * @param fromNode 起始节点
	 */
	@NebulaServiceMethod(
			name = "RuleNodeNextsEntityService.findDetailsByFromNode",
			desc = "按照关联的 该连接线对应的开始信息（起始节点）进行详情查询（包括关联信息）",
			returnPropertiesFilter = "fromNode,toNode",
			scope = NebulaServiceMethod.ScopeType.READ
	)
	Set<RuleNodeNextsEntity> findDetailsByFromNode(@ServiceMethodParam(name = "fromNode") String fromNode);

	/**
	 * 按照关联的 该连接线对应的开始信息（目标节点）进行详情查询（包括关联信息）
	 *
	 * @param toNode 目标节点
	 */
	@NebulaServiceMethod(
			name = "RuleNodeNextsEntityService.findDetailsByToNode",
			desc = "按照关联的 该连接线对应的开始信息（目标节点）进行详情查询（包括关联信息）",
			returnPropertiesFilter = "fromNode,toNode",
			scope = NebulaServiceMethod.ScopeType.READ
	)
	Set<RuleNodeNextsEntity> findDetailsByToNode(@ServiceMethodParam(name = "toNode") String toNode);

	/**
	 * 按照主键进行详情查询（包括关联信息）
	 *
	 * @param id 主键
	 */
	@NebulaServiceMethod(
			name = "RuleNodeNextsEntityService.findDetailsById",
			desc = "按照主键进行详情查询（包括关联信息）",
			returnPropertiesFilter = "fromNode,toNode",
			scope = NebulaServiceMethod.ScopeType.READ
	)
	RuleNodeNextsEntity findDetailsById(@ServiceMethodParam(name = "id") String id);

	/**
	 * 按照主键进行查询
	 *
	 * @param id 主键
	 */
	RuleNodeNextsEntity findById(String id);

	/**
	 * 按照连接线的起始信息进行查询（起始节点 - 目标节点）
	 *
	 * @param from 起始节点
	 * @param to   目标节点
	 */
	RuleNodeNextsEntity findByFromAndTo(String from, String to);

	/**
	 * 按照连接线主键进行删除，对外内部使用
	 *
	 * @param id 要删除的连接线主键
	 */
	void deleteById(String id);

	/**
	 * 按照工作节点的主键进行删除，对外内部使用
	 *
	 * @param fromNodes 起始工作节点的主键
	 */
	void deleteByFromNodes(String[] fromNodes);
}
