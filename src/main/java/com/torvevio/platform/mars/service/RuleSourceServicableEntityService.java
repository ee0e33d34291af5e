/*
 * Declares the operations for service-backed rule source records (RuleSourceServicableEntity):
 * four write methods, a detail lookup and a plain lookup by key, and deletion by key. Five methods
 * carry @NebulaServiceMethod. create, createForm, update and updateForm have WRITE scope, and
 * findDetailsById has READ scope. deleteById and findById are unannotated.
 */
package com.torvevio.platform.mars.service;

import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleSourceServicableEntity;

/**
 * No association lookup is declared, and findDetailsById has an empty returnPropertiesFilter,
 * unlike the detail lookups of the other rule services, which name their associations there. Every
 * method takes or returns a single entity or a single String key, so no Set is used.
 */
public interface RuleSourceServicableEntityService {
	/**
	 * 创建一个新的对象
	 *
	 * @param ruleSourceServicableEntity 要创建的对象
	 * @return 返回创建之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleSourceServicableEntityService.create",
			desc = "创建一个新的RuleSourceServicableEntity模型对象（包括了可能的第三方系统调用、复杂逻辑处理等）",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleSourceServicableEntity create(RuleSourceServicableEntity ruleSourceServicableEntity);

	/**
	 * 创建一个新的对象
	 *
	 * @param ruleSourceServicableEntity 要创建的对象
	 * @return 返回创建之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleSourceServicableEntityService.createForm",
			desc = "创建一个新的StudentEntity模型对象（默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleSourceServicableEntity createForm(RuleSourceServicableEntity ruleSourceServicableEntity);

	/**
	 * 更新一个已有的对象，新数据对象的主键必须有值
	 *
	 * @param ruleSourceServicableEntity 要更新的新数据对象，要求其主键属性必须有值。
	 * @return 返回更新之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleSourceServicableEntityService.update",
			desc = "更新一个已有的RuleSourceServicableEntity模型对象，其主键属性必须有值(1.1.4-release版本调整)。",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleSourceServicableEntity update(RuleSourceServicableEntity ruleSourceServicableEntity);

	/**
	 * 更新一个已有的对象，新数据对象的主键必须有值
	 *
	 * @param ruleSourceServicableEntity 要更新的新数据对象，要求其主键属性必须有值。
	 * @return 返回更新之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleSourceServicableEntityService.updateForm",
			desc = "该方法只用于处理业务表单信息，包括了主业务模型、其下的关联模型、分组信息和明细细信息等",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleSourceServicableEntity updateForm(RuleSourceServicableEntity ruleSourceServicableEntity);

	/**
	 * 按照主键进行删除，对外内部使用
	 *
	 * @param id 主键
	 */
	void deleteById(String id);

	/**
	 * 按照主键进行详情查询（包括关联信息）
	 *
	 * @param id 主键
	 */
	@NebulaServiceMethod(
			name = "RuleSourceServicableEntityService.findDetailsById",
			desc = "按照主键进行详情查询（包括关联信息）",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.READ
	)
	RuleSourceServicableEntity findDetailsById(@ServiceMethodParam(name = "id") String id);

	/**
	 * 按照主键进行查询
	 *
	 * @param id 主键
	 */
	RuleSourceServicableEntity findById(String id);

}
