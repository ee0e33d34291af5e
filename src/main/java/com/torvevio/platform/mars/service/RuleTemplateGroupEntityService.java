package com.torvevio.platform.mars.service;

import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.NebulaServiceMethod.ScopeType;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleTemplateGroupEntity;

import java.util.Set;

public interface RuleTemplateGroupEntityService {

	/**
	 * 创建一个新的 RuleTemplateGroupEntity 模型对象（包括了可能的第三方系统调用、复杂逻辑处理等）。
	 * 
	 * @param ruleTemplateGroupEntity
	 * @return RuleTemplateGroupEntity 新创建的 RuleTemplateGroupEntity 模型对象
	 */
	@NebulaServiceMethod(name = "RuleTemplateGroupEntityService.create", desc = "创建一个新的RuleTemplateGroupEntity模型对象（包括了可能的第三方系统调用、复杂逻辑处理等）", returnPropertiesFilter = "", scope = ScopeType.WRITE)
	RuleTemplateGroupEntity create(RuleTemplateGroupEntity ruleTemplateGroupEntity);

	/**
	 * 创建一个新的 RuleTemplateGroupEntity 模型对象（默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）。
	 * 
	 * @param ruleTemplateGroupEntity
	 * @return RuleTemplateGroupEntity 新创建的 RuleTemplateGroupEntity 模型对象
	 */
	@NebulaServiceMethod(name = "RuleTemplateGroupEntityService.createForm", desc = "创建一个新的StudentEntity模型对象（默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）", returnPropertiesFilter = "", scope = ScopeType.WRITE)
	RuleTemplateGroupEntity createForm(RuleTemplateGroupEntity ruleTemplateGroupEntity);

	/**
	 * 更新一个已有的 RuleTemplateGroupEntity 模型对象，其主键属性必须有值(1.1.4-release版本调整)。
	 * 
	 * @param ruleTemplateGroupEntity
	 * @return RuleTemplateGroupEntity 新更新的 RuleTemplateGroupEntity 模型对象
	 */
	@NebulaServiceMethod(name = "RuleTemplateGroupEntityService.update", desc = "更新一个已有的RuleTemplateGroupEntity模型对象，其主键属性必须有值(1.1.4-release版本调整)。", returnPropertiesFilter = "", scope = ScopeType.WRITE)
	RuleTemplateGroupEntity update(RuleTemplateGroupEntity ruleTemplateGroupEntity);

	/**
	 * 该方法只用于处理业务表单信息，包括了主业务模型、其下的关联模型、分组信息和明细细信息等。
	 * 
	 * @param ruleTemplateGroupEntity
	 * @return RuleTemplateGroupEntity 更新后的 RuleTemplateGroupEntity 模型对象
	 */
	@NebulaServiceMethod(name = "RuleTemplateGroupEntityService.updateForm", desc = "该方法只用于处理业务表单信息，包括了主业务模型、其下的关联模型、分组信息和明细细信息等", returnPropertiesFilter = "", scope = ScopeType.WRITE)
	RuleTemplateGroupEntity updateForm(RuleTemplateGroupEntity ruleTemplateGroupEntity);

	/**
	 * 按照主键进行详情查询（包括关联信息）。
	 * 
	 * @param id
	 * @return RuleTemplateGroupEntity 构建的查询返回对象
	 */
	@NebulaServiceMethod(name = "RuleTemplateGroupEntityService.findDetailsById", desc = "按照主键进行详情查询（包括关联信息）", returnPropertiesFilter = "", scope = ScopeType.READ)
	RuleTemplateGroupEntity findDetailsById(@ServiceMethodParam(name = "id") String id);

	/**
	 * 按照主键进行查询
	 * 
	 * @param id
	 * @return RuleTemplateGroupEntity 构建的查询返回对象
	 */
	RuleTemplateGroupEntity findById(String id);

	/**
	 * 按照主键删除该构建的单据
	 * 
	 * @param id
	 */
	void deleteById(String id);

	/**
	 * 按照分组编号编号进行查询
	 * 
	 * @param code
	 * @return RuleTemplateGroupEntity 构建的查询返回对象
	 */
	@NebulaServiceMethod(name = "RuleTemplateGroupEntityService.findByCode", desc = "按照分组编号编号进行查询", returnPropertiesFilter = "", scope = ScopeType.READ)
	RuleTemplateGroupEntity findByCode(@ServiceMethodParam(name = "code") String code);

	/**
	 * 按照 分组状态groupStatus 键值进行查询，并返回对应的模型对象集合信息
	 *
	 * @param groupStatus
	 * @return Set<RuleTemplateGroupEntity> 构建的查询返回对象
	 */
	Set<RuleTemplateGroupEntity> findByGroupStatus(Integer groupStatus);

	/**
	 * 按照 模板组类型Type 键值进行查询，并返回对应的模型对象集合信息
	 *
	 * @param type
	 * @return Set<RuleTemplateGroupEntity> 构建的查询返回对象
	 */
	Set<RuleTemplateGroupEntity> findByType(Integer type);

}
