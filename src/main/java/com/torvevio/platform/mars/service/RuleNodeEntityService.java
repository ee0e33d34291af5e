/*
 * Declares the operations for rule node records (RuleNodeEntity): two create variants, two update
 * variants, lookups by primary key, by node code and by two associations, and deletion of one key
 * or an array of keys. Seven methods carry @NebulaServiceMethod, each with a dotted name of the
 * form RuleNodeEntityService plus the method name. The four create and update methods have WRITE
 * scope and the three findDetails lookups have READ scope. The other four methods (findById,
 * deleteById, deleteByIds, findByCode) carry no such annotation. The two association lookups
 * return a Set of matches, while the key and code lookups return a single entity.
 */
package com.torvevio.platform.mars.service;

import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleNodeEntity;

import java.util.Set;

public interface RuleNodeEntityService {
	/**
	 * 创建一个新的对象
	 *
	 * @param ruleNodeEntity 要创建的对象
	 * @return 返回创建之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleNodeEntityService.create",
			desc = "创建一个新的RuleNodeEntity模型对象（包括了可能的第三方系统调用、复杂逻辑处理等）",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleNodeEntity create(RuleNodeEntity ruleNodeEntity);

	/**
	 * 创建一个新的对象
	 *
	 * @param ruleNodeEntity 要创建的对象
	 * @return 返回创建之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleNodeEntityService.createForm",
			desc = "创建一个新的StudentEntity模型对象（默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleNodeEntity createForm(RuleNodeEntity ruleNodeEntity);

	/**
	 * 更新一个已有的对象，新数据对象的主键必须有值
	 *
	 * @param ruleNodeEntity 要更新的新数据对象，要求其主键属性必须有值。
	 * @return 返回更新之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleNodeEntityService.update",
			desc = "更新一个已有的RuleNodeEntity模型对象，其主键属性必须有值(1.1.4-release版本调整)。",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleNodeEntity update(RuleNodeEntity ruleNodeEntity);

	/**
	 * 更新一个已有的对象，新数据对象的主键必须有值
	 *
	 * @param ruleNodeEntity 要更新的新数据对象，要求其主键属性必须有值。
	 * @return 返回更新之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleNodeEntityService.updateForm",
			desc = "该方法只用于处理业务表单信息，包括了主业务模型、其下的关联模型、分组信息和明细细信息等",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleNodeEntity updateForm(RuleNodeEntity ruleNodeEntity);

	/**
	 * 按照关联的 该节点定义使用的节点模板进行详情查询（包括关联信息）
	 *
	 * @param templateNode 节点模板
	 */
	@NebulaServiceMethod(
			name = "RuleNodeEntityService.findDetailsByTemplateNode",
			desc = "按照关联的 该节点定义使用的节点模板进行详情查询（包括关联信息）",
			returnPropertiesFilter = "groupNode,templateNode,definition",
			scope = NebulaServiceMethod.ScopeType.READ
	)
	Set<RuleNodeEntity> findDetailsByTemplateNode(@ServiceMethodParam(name = "templateNode") String templateNode);

	/**
	 * 按照关联的 规则工作节点所属的规则模板进行详情查询（包括关联信息）
	 *
	 * @param definition 规则流的主键id
	 */
	@NebulaServiceMethod(
			name = "RuleNodeEntityService.findDetailsByDefinition",
			desc = "按照关联的 规则工作节点所属的规则模板进行详情查询（包括关联信息）",
			returnPropertiesFilter = "groupNode,templateNode,definition",
			scope = NebulaServiceMethod.ScopeType.READ
	)
	Set<RuleNodeEntity> findDetailsByDefinition(@ServiceMethodParam(name = "definition") String definition);

	/**
	 * 按照主键进行详情查询（包括关联信息）
	 *
	 * @param id 主键
	 */
	@NebulaServiceMethod(
			name = "RuleNodeEntityService.findDetailsById",
			desc = "按照主键进行详情查询（包括关联信息）",
			returnPropertiesFilter = "groupNode,templateNode,definition",
			scope = NebulaServiceMethod.ScopeType.READ
	)
	RuleNodeEntity findDetailsById(@ServiceMethodParam(name = "id") String id);

	/**
	 * 按照主键进行查询
	 *
	 * @param id 主键
	 */
	RuleNodeEntity findById(String id);

	/**
	 * 按照主键进行删除，对外内部使用
	 *
	 * @param id 要删除的对象主键
	 */
	void deleteById(String id);

	/**
	 * 按照主键进行批量删除，对外内部使用
	 *
	 * @param ids 要删除的id明细
	 */
	void deleteByIds(String[] ids);

	/**
	 * 按照规则工作节点的编码进行查询
	 *
	 * @param nodeCode 规则工作节点的编码
	 */
	RuleNodeEntity findByCode(String nodeCode);
}
