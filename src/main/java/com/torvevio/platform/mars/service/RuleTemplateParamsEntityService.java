package com.torvevio.platform.mars.service;

import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.NebulaServiceMethod.ScopeType;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleTemplateParamsEntity;

import java.util.Set;

/**
 * Service contract for the parameter entries that belong to a template node. Both detail queries
 * set returnPropertiesFilter to "templateNode", so the owning node is included in what they
 * return. The published parameter of findDetailsByTemplateNode is named "templateNode", but
 * callers pass the node's id under that name. deleteByTemplateNode removes every parameter bound
 * to the given node. It and deleteById, findById are not annotated, so they are not published.
 * update requires the primary key to be set.
 */
public interface RuleTemplateParamsEntityService {

	/**
	 * 创建一个新的 RuleTemplateParamsEntity 模型对象（包括了可能的第三方系统调用、复杂逻辑处理等）。
	 * 
	 * @param ruleTemplateParamsEntity
	 * @return RuleTemplateParamsEntity 新创建的 RuleTemplateParamsEntity 模型对象
	 */
	@NebulaServiceMethod(name = "RuleTemplateParamsEntityService.create", desc = "创建一个新的RuleTemplateParamsEntity模型对象（包括了可能的第三方系统调用、复杂逻辑处理等）", returnPropertiesFilter = "", scope = ScopeType.WRITE)
	RuleTemplateParamsEntity create(RuleTemplateParamsEntity ruleTemplateParamsEntity);

	/**
	 * 创建一个新的 RuleTemplateParamsEntity 模型对象（默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）。
	 * 
	 * @param ruleTemplateParamsEntity
	 * @return RuleTemplateParamsEntity 新创建的 RuleTemplateParamsEntity 模型对象
	 */
	@NebulaServiceMethod(name = "RuleTemplateParamsEntityService.createForm", desc = "创建一个新的StudentEntity模型对象（默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）", returnPropertiesFilter = "", scope = ScopeType.WRITE)
	RuleTemplateParamsEntity createForm(RuleTemplateParamsEntity ruleTemplateParamsEntity);

	/**
	 * 更新一个已有的 RuleTemplateParamsEntity 模型对象，其主键属性必须有值(1.1.4-release版本调整)。
	 * 
	 * @param ruleTemplateParamsEntity
	 * @return RuleTemplateParamsEntity 新更新的 RuleTemplateParamsEntity 模型对象
	 */
	@NebulaServiceMethod(name = "RuleTemplateParamsEntityService.update", desc = "更新一个已有的RuleTemplateParamsEntity模型对象，其主键属性必须有值(1.1.4-release版本调整)。", returnPropertiesFilter = "", scope = ScopeType.WRITE)
	RuleTemplateParamsEntity update(RuleTemplateParamsEntity ruleTemplateParamsEntity);

	/**
	 * 该方法只用于处理业务表单信息，包括了主业务模型、其下的关联模型、分组信息和明细细信息等。
	 * 
	 * @param ruleTemplateParamsEntity
	 * @return RuleTemplateParamsEntity 更新后的 RuleTemplateParamsEntity 模型对象
	 */
	@NebulaServiceMethod(name = "RuleTemplateParamsEntityService.updateForm", desc = "该方法只用于处理业务表单信息，包括了主业务模型、其下的关联模型、分组信息和明细细信息等", returnPropertiesFilter = "", scope = ScopeType.WRITE)
	RuleTemplateParamsEntity updateForm(RuleTemplateParamsEntity ruleTemplateParamsEntity);

	/**
	 * 按照 节点模板 键值进行查询，并返回对应的模型对象集合信息
	 * 
	 * @param templateNodeId
	 * @return Set<RuleTemplateParamsEntity> 构建的查询返回对象
	 */
	@NebulaServiceMethod(name = "RuleTemplateParamsEntityService.findDetailsByTemplateNode", desc = "按照关联的 对应的节点模板信息进行详情查询（包括关联信息）", returnPropertiesFilter = "templateNode", scope = ScopeType.READ)
	Set<RuleTemplateParamsEntity> findDetailsByTemplateNode(@ServiceMethodParam(name = "templateNode") String templateNodeId);

	/**
	 * 按照主键进行详情查询（包括关联信息）。
	 * 
	 * @param id
	 * @return RuleTemplateParamsEntity 构建的查询返回对象
	 */
	@NebulaServiceMethod(name = "RuleTemplateParamsEntityService.findDetailsById", desc = "按照主键进行详情查询（包括关联信息）", returnPropertiesFilter = "templateNode", scope = ScopeType.READ)
	RuleTemplateParamsEntity findDetailsById(@ServiceMethodParam(name = "id") String id);

	/**
	 * 按照主键进行查询
	 * 
	 * @param id
	 * @return RuleTemplateParamsEntity 构建的查询返回对象
	 */
	RuleTemplateParamsEntity findById(String id);

	/**
	 * 根据主键删除
	 * 
	 * @param id
	 */
	void deleteById(String id);

	/**
	 * 根据节点id 删除所绑定的参数列表
	 * 
	 * @param templateNodeId
	 */
	void deleteByTemplateNode(String templateNodeId);
}
