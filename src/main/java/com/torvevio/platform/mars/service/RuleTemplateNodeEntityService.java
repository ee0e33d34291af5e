package com.torvevio.platform.mars.service;

import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.NebulaServiceMethod.ScopeType;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleTemplateNodeEntity;

import java.util.List;
import java.util.Set;

public interface RuleTemplateNodeEntityService {

	/**
	 * 创建一个新的 RuleTemplateNodeEntity 模型对象（包括了可能的第三方系统调用、复杂逻辑处理等）。
	 * 
	 * @param ruleTemplateNodeEntity
	 * @return RuleTemplateNodeEntity 新创建的 RuleTemplateNodeEntity 模型对象
	 */
	@NebulaServiceMethod(name = "RuleTemplateNodeEntityService.create", desc = "创建一个新的RuleTemplateNodeEntity模型对象（包括了可能的第三方系统调用、复杂逻辑处理等）", returnPropertiesFilter = "", scope = ScopeType.WRITE)
	RuleTemplateNodeEntity create(RuleTemplateNodeEntity ruleTemplateNodeEntity);

	/**
	 * 创建一个新的 RuleTemplateNodeEntity 模型对象（默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）。
	 * 
	 * @param ruleTemplateNodeEntity
	 * @return RuleTemplateNodeEntity 新创建的 RuleTemplateNodeEntity 模型对象
	 */
	@NebulaServiceMethod(name = "RuleTemplateNodeEntityService.createForm", desc = "创建一个新的StudentEntity模型对象（默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）", returnPropertiesFilter = "", scope = ScopeType.WRITE)
	RuleTemplateNodeEntity createForm(RuleTemplateNodeEntity ruleTemplateNodeEntity);

	/**
	 * 更新一个已有的 RuleTemplateNodeEntity 模型对象，其主键属性必须有值(1.1.4-release版本调整)。
	 * 
	 * @param ruleTemplateNodeEntity
	 * @return RuleTemplateNodeEntity 新更新的 RuleTemplateNodeEntity 模型对象
	 */
	@NebulaServiceMethod(name = "RuleTemplateNodeEntityService.update", desc = "更新一个已有的RuleTemplateNodeEntity模型对象，其主键属性必须有值(1.1.4-release版本调整)。", returnPropertiesFilter = "", scope = ScopeType.WRITE)
	RuleTemplateNodeEntity update(RuleTemplateNodeEntity ruleTemplateNodeEntity);

	/**
	 * 该方法只用于处理业务表单信息，包括了主业务模型、其下的关联模型、分组信息和明细细信息等。
	 * 
	 * @param ruleTemplateNodeEntity
	 * @return RuleTemplateNodeEntity 更新后的 RuleTemplateNodeEntity 模型对象
	 */
	@NebulaServiceMethod(name = "RuleTemplateNodeEntityService.updateForm", desc = "该方法只用于处理业务表单信息，包括了主业务模型、其下的关联模型、分组信息和明细细信息等", returnPropertiesFilter = "", scope = ScopeType.WRITE)
	RuleTemplateNodeEntity updateForm(RuleTemplateNodeEntity ruleTemplateNodeEntity);

	/**
	 * 按照主键删除RuleTemplateNodeEntity
	 * 
	 * @param id
	 */
	void deleteById(String id);

	/**
	 * 将指定的规则模板组绑定到规则模板节点
	 *
	 * @param ruleTemplateNodeEntityId
	 * @param groupIds
	 */
	void bindTemplateGroup(String ruleTemplateNodeEntityId, String[] groupIds);

	/**
	 * 重新绑定规则模板节点所关联的规则模板组
	 *
	 * @param ruleTemplateNodeEntityId
	 * @param groupIds
	 */
	void rebindTemplateGroup(String ruleTemplateNodeEntityId, String[] groupIds);

	/**
	 * 解除规则模板节点与指定规则模板组的绑定
	 *
	 * @param ruleTemplateNodeEntityId
	 * @param groupIds
	 */
	void unbindTemplateGroups(String ruleTemplateNodeEntityId, String[] groupIds);

	/**
	 * 解除规则模板节点与所有规则模板组的绑定
	 *
	 * @param ruleTemplateNodeEntityId
	 */
	void unbindAllTemplateGroups(String ruleTemplateNodeEntityId);

	/**
	 * 按照主键进行详情查询（包括关联信息）。
	 *
	 * @param id
	 * @return RuleTemplateNodeEntity 构建的查询返回对象
	 */
	@NebulaServiceMethod(name = "RuleTemplateNodeEntityService.findDetailsById", desc = "按照主键进行详情查询（包括关联信息）", returnPropertiesFilter = "", scope = ScopeType.READ)
	RuleTemplateNodeEntity findDetailsById(@ServiceMethodParam(name = "id") String id);

	/**
	 * 按照主键进行查询
	 * 
	 * @param id
	 * @return RuleTemplateNodeEntity 构建的查询返回对象
	 */
	RuleTemplateNodeEntity findById(String id);

	/**
	 * 按照 节点模板业务编号 code 键值进行查询，并返回对应的模型对象
	 *
	 * @param code
	 * @return RuleTemplateNodeEntity 构建的查询返回对象
	 */
	@NebulaServiceMethod(name = "RuleTemplateNodeEntityService.findByCode", desc = "按照节点模板业务编号进行查询", returnPropertiesFilter = "", scope = ScopeType.READ)
	RuleTemplateNodeEntity findByCode(@ServiceMethodParam(name = "code") String code);

	/**
	 * 按照 节点模板业务编号 code 键值进行详情查询，并返回对应的模型对象
	 *
	 * @param code
	 * @return RuleTemplateNodeEntity 构建的查询返回对象
	 */
	RuleTemplateNodeEntity findDetailsByCode(String code);

	/**
	 * 查询出指定规则模板组(RuleTemplateGroupEntity)下指定状态的规则模板集合
	 * 
	 * @param ruleTemplateGroupEntityId
	 * @param status
	 * @return Set<RuleTemplateNodeEntity>
	 */
	Set<RuleTemplateNodeEntity> findByTemplateGroupAndStatus(String ruleTemplateGroupEntityId,Integer status);


	/**
	 * 查询出指定规则模板组(RuleTemplateGroupEntity)下指定状态和类型的规则模板列表
	 * 
	 * @param ruleTemplateGroupId
	 * @param status
	 * @param type
	 * @return List<RuleTemplateNodeEntity>
	 */
	List<RuleTemplateNodeEntity> findByTemplateGroupAndStatusAndType(String ruleTemplateGroupId, Integer status, Integer type);

	/**
	 * 统计指定规则模板组(RuleTemplateGroupEntity)所关联的规则模板数量
	 *
	 * @param ruleTemplateGroupEntityId
	 * @return 关联的规则模板数量
	 */
	long countByTemplateGroup(String ruleTemplateGroupEntityId);
}
