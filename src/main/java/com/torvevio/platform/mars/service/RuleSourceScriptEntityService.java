/*
 * Declares the operations for rule source records that refer to a back-end script
 * (RuleSourceScriptEntity). Six methods carry @NebulaServiceMethod: the four create and update
 * methods with WRITE scope, and findDetailsByScript and findDetailsById with READ scope. findById
 * and deleteById are unannotated. findDetailsByScript returns a Set, since several records can
 * point at the same script key.
 */
package com.torvevio.platform.mars.service;

import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleSourceScriptEntity;

import java.util.Set;

/**
 * Both READ methods name only script in returnPropertiesFilter, and all write methods leave it
 * empty. Unlike the node services, deletion here goes by one primary key only, with no batch or
 * association-based delete. Every lookup and delete argument is a String key; findDetailsByScript
 * receives the key of the referenced script, not a key of this entity.
 */
public interface RuleSourceScriptEntityService {

	/**
	 * 创建一个新的对象
	 *
	 * @param ruleSourceScriptEntity 要创建的对象
	 * @return 返回创建之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleSourceScriptEntityService.create",
			desc = "创建一个新的RuleSourceScriptEntity模型对象（包括了可能的第三方系统调用、复杂逻辑处理等）",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleSourceScriptEntity create(RuleSourceScriptEntity ruleSourceScriptEntity);

	/**
	 * 创建一个新的对象
	 *
	 * @param ruleSourceScriptEntity 要创建的对象
	 * @return 返回创建之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleSourceScriptEntityService.createForm",
			desc = "创建一个新的StudentEntity模型对象（默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleSourceScriptEntity createForm(RuleSourceScriptEntity ruleSourceScriptEntity);

	/**
	 * 更新一个已有的对象，新数据对象的主键必须有值
	 *
	 * @param ruleSourceScriptEntity 要更新的新数据对象，要求其主键属性必须有值。
	 * @return 返回更新之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleSourceScriptEntityService.update",
			desc = "更新一个已有的RuleSourceScriptEntity模型对象，其主键属性必须有值(1.1.4-release版本调整)。",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleSourceScriptEntity update(RuleSourceScriptEntity ruleSourceScriptEntity);

	/**
	 * 更新一个已有的对象，新数据对象的主键必须有值
	 *
	 * @param ruleSourceScriptEntity 要更新的新数据对象，要求其主键属性必须有值。
	 * @return 返回更新之后的对象
	 */
	@NebulaServiceMethod(
			name = "RuleSourceScriptEntityService.updateForm",
			desc = "该方法只用于处理业务表单信息，包括了主业务模型、其下的关联模型、分组信息和明细细信息等",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	RuleSourceScriptEntity updateForm(RuleSourceScriptEntity ruleSourceScriptEntity);

	/**
	 * 按照关联的 标准的后端脚本信息进行详情查询（包括关联信息）
	 *
	 * @param script 参考的脚本主键
	 */
	@NebulaServiceMethod(
			name = "RuleSourceScriptEntityService.findDetailsByScript",
			desc = "按照关联的 标准的后端脚本信息进行详情查询（包括关联信息）",
			returnPropertiesFilter = "script",
			scope = NebulaServiceMethod.ScopeType.READ
	)
	Set<RuleSourceScriptEntity> findDetailsByScript(@ServiceMethodParam(name = "script") String script);

	/**
	 * 按照主键进行详情查询（包括关联信息）
	 *
	 * @param id 主键
	 */
	@NebulaServiceMethod(
			name = "RuleSourceScriptEntityService.findDetailsById",
			desc = "按照主键进行详情查询（包括关联信息）",
			returnPropertiesFilter = "script",
			scope = NebulaServiceMethod.ScopeType.READ
	)
	RuleSourceScriptEntity findDetailsById(@ServiceMethodParam(name = "id") String id);

	/**
	 * 按照主键进行查询
	 *
	 * @param id 主键
	 */
	RuleSourceScriptEntity findById(String id);

	/**
	 * 按照主键进行删除处理
	 *
	 * @param id 主键
	 */
	void deleteById(String id);
}
