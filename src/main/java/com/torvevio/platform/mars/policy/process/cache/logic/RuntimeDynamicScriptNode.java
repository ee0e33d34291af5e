/*
 * Builds a runtime script node from a rule node entity. It requires a non-empty input set and
 * picks the input whose template parameter name is "_script". It then copies the common node
 * fields and stores that input's fixed value as the script text.
 */
package com.torvevio.platform.mars.policy.process.cache.logic;

import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.entity.RuleNodeParamsEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.util.CollectionUtils;

/**
 * 动态脚本实体类
 */
public class RuntimeDynamicScriptNode extends RuntimeLogicAble implements Mappable<RuleNodeEntity, RuntimeDynamicScriptNode> {

	/**
	 * 脚本内容
	 */
	private String scriptContent;

	/**
	 * 脚本内容常量
	 */
	private static final String SCRITPT_PARAM_NAME = "_script";

	/**
	 * 脚本节点内容，此内容可用于脚本的具体执行，而非具体的逻辑判断，也可用于逻辑判断
	 * 
	 */
	public String getScriptContent() {
		return scriptContent;
	}

	/**
	 * 脚本节点内容，此内容可用于脚本的具体执行，而非具体的逻辑判断，也可用于逻辑判断
	 * 
	 * @param scriptContent 脚本类容
	 */
	public void setScriptContent(String scriptContent) {
		this.scriptContent = scriptContent;
	}

	@Override
	public RuntimeDynamicScriptNode mappingTransform(RuleNodeEntity ruleNode) {
		Set<RuleNodeParamsEntity> inputs = ruleNode.getInputs();
		// A null or empty input set fails here with IllegalArgumentException, before any search is
		// made.
		Validate.isTrue(!CollectionUtils.isEmpty(inputs), "动态脚本中未发现有效的入参信息，请检查!!");

		// If several inputs share the script name, only the first one the stream meets is used, so
		// which one wins follows the set's iteration order.
		RuleNodeParamsEntity ruleNodeParam = inputs.stream()
				.filter(item -> StringUtils.equals(item.getTemplateParamName(), SCRITPT_PARAM_NAME)).findFirst()
				.orElse(null);
		// Validate.notNull throws NullPointerException with this message when no input carries the
		// script name.
		Validate.notNull(ruleNodeParam, "动态脚本中未发现有效的入参信息[%s]，请检查!!", SCRITPT_PARAM_NAME);

		RuntimeDynamicScriptNode runtimeDynamicScriptNode = doMappingTransform(RuntimeDynamicScriptNode.class,
				ruleNode);
		// The fixed value is copied as it is, so a null value passes through as null script text.
		runtimeDynamicScriptNode.setScriptContent(ruleNodeParam.getFixedValue());
		return runtimeDynamicScriptNode;
	}

}
