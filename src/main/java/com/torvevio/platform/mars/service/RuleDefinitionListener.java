package com.torvevio.platform.mars.service;

import com.torvevio.platform.mars.entity.RuleDefinitionEntity;

/**
 * 规则定义根据不同任务进行回调处理
 * 包括添加数据、删除数据、修改数据 3种方式
 */
public interface RuleDefinitionListener {
	/**
	 * 创建接口
	 * @param ruleDefinition 规则定义
	 */
	public void onDefinitionCreate(RuleDefinitionEntity ruleDefinition);
	
	/**
	 * 修改接口
	 * @param ruleDefinition 规则定义
	 */
	public void onDefinitionModify(RuleDefinitionEntity ruleDefinition);
	
	/**
	 * 删除接口
	 * @param ruleDefinition 规则定义
	 */
	public void onDefinitionDelete(RuleDefinitionEntity ruleDefinition);
}
