/*
 * Runs a node whose logic is a Groovy script. execute checks the node's code, language, script
 * content and script id, adds two runtime services to the input map, invokes the script by id
 * through ScriptService and copies the declared outputs into the shared context parameter map.
 * doProcess delegates to the inherited process method and then continues the chain with the same
 * link, so later nodes read the outputs this node wrote into the context.
 */
package com.torvevio.platform.mars.policy.process.rule.logic;

import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeParams;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.logic.RuntimeScriptNode;
import com.torvevio.platform.mars.policy.process.executor.ProcessorChain;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeDefinitionService;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeNodeService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Groovy表达式的调用规则
 */
@Component("groovyScriptProcessRuleable")
public class GroovyScriptProcessRuleable<T extends RuntimeScriptNode> extends AbstractLogicRuleable<RuntimeScriptNode>
		implements LogicRuleable<T> {
	@Autowired
	private ScriptService scriptService;
	@Autowired
	private RuntimeNodeService runtimeNodeService;
	@Autowired
	private RuntimeDefinitionService runtimeDefinitionService;

	private static final Logger LOGGER = LoggerFactory.getLogger(GroovyScriptProcessRuleable.class);

	public GroovyScriptProcessRuleable() {
		super();
	}

	@Override
	public void doProcess(RuntimeScriptNode currentNode, RuleRuntimeContext context, RuntimeProcessorLinked runtimeProcessorLinked, ProcessorChain processChain) {
		super.process(currentNode, runtimeProcessorLinked);
		
		processChain.doProcessNode(context, runtimeProcessorLinked);
	}

	@Override
	protected void execute(RuntimeScriptNode currentNode, Map<String, Object> inputParamValues,
			RuleRuntimeContext context) {
		String code = currentNode.getCode();
		Validate.notBlank(code, "在进行节点定义执行时，节点定义的code必须有值，请检查入参!!");
		Validate.notNull(currentNode, "运行节点[%s]时，未发现处理源信息，请检查!!", code);
		String language = currentNode.getLanguage();
		// Only the exact lowercase string groovy passes; a null or differently cased language
		// fails.
		Validate.isTrue(StringUtils.equals(language, "groovy"), "运行节点[%s]时，发现脚本类型不匹配，请检查!!", code);
		String scriptContent = currentNode.getScriptContent();
		Validate.notBlank(scriptContent, "运行节点[%s]时，未发现指定的脚本信息，请检查!!", code);
		String scriptId = currentNode.getScriptId();
		Validate.notBlank(scriptId, "运行节点[%s]时，未发现指定的脚本Id信息，请检查!!", code);

		// These puts replace any input entries already named runtimeNodeService or
		// runtimeDefinitionService, so the script receives the injected services under these
		// names.
		inputParamValues.put("runtimeNodeService", this.runtimeNodeService);
		inputParamValues.put("runtimeDefinitionService", this.runtimeDefinitionService);

		Map<String, Object> outputParamValues = null;
		try {
			outputParamValues = this.scriptService.invoke(new String[] { scriptId }, inputParamValues);
		} catch (InvokeProxyException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		// Treating a null result as empty keeps the loop below uniform: nullable outputs then
		// become null in the context, and any non-nullable one fails.
		if (outputParamValues == null) {
			outputParamValues = new HashMap<>();
		}
		Map<String, Object> contentMap = context.getParams();
		Set<RuntimeNodeParams> outputParams = currentNode.getOutputs();
		if (outputParams != null) {
			for (RuntimeNodeParams item : outputParams) {
				boolean nullable = item.getNullable();
				String templateParamName = item.getTemplateParamName();
				String contextParamName = item.getContextParamName();
				// Outputs are read by template name and written by context name. For example, a
				// script result {score=80} with template name score and context name riskScore
				// puts riskScore=80 into the context.
				Object outputValue = outputParamValues.get(templateParamName);
				if (outputValue == null && !nullable) {
					String errorMsg = String.format("分析运行节点[%s]返回值时，发现指定的出参[%s]设定为not nullable，但是执行结果却没有返回值，请检查", code, templateParamName);
					throw new IllegalArgumentException(errorMsg);
				}
				contentMap.put(contextParamName, outputValue);
			}
		}
	}
}
