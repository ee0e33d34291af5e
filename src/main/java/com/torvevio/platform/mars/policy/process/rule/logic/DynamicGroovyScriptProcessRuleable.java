/*
 * Runs a script whose source arrives as the resolved node input named _script, then writes chosen
 * results into the run's context params. doProcess first runs the inherited input resolution and
 * execute, and only then moves the chain on, so later nodes see the outputs. The script gets a
 * copy of the context params plus two runtime services. An output named _return takes the script's
 * return value; any other output is read back from that copy after the call.
 */
package com.torvevio.platform.mars.policy.process.rule.logic;

import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeParams;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.logic.RuntimeDynamicScriptNode;
import com.torvevio.platform.mars.policy.process.executor.ProcessorChain;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeDefinitionService;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeNodeService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 期望当前节点为动态脚本节点
 */
@Component("dynamicGroovyScriptProcessRuleable")
public class DynamicGroovyScriptProcessRuleable<T extends RuntimeDynamicScriptNode> extends AbstractLogicRuleable<RuntimeDynamicScriptNode>
		implements LogicRuleable<RuntimeDynamicScriptNode> {
	@Autowired
	private RuntimeNodeService runtimeNodeService;

	@Autowired
	private RuntimeDefinitionService runtimeDefinitionService;

	@Autowired
	private ScriptService scriptService;

	/**
	 * 存放脚本代码内容的入参名
	 */
	private static final String SCRIPT_CONTENT_PARAM = "_script";

	@Override
	public void doProcess(RuntimeDynamicScriptNode currentNode, RuleRuntimeContext context, RuntimeProcessorLinked runtimeProcessorLinked, ProcessorChain processChain) {
		// Any failure in input resolution or in the script is thrown from here, before the chain
		// moves on.
		super.process(currentNode, runtimeProcessorLinked);
		processChain.doProcessNode(context, runtimeProcessorLinked);
	}

	/**
	 * 执行具体的脚本节点
	 * <p>
	 * 1.验证当前脚本节点的合理性
	 * <p>
	 * 2.拼装脚本上下文环境参数
	 * <p>
	 * 3.注入运行节点相关服务
	 * <p>
	 * 4.执行脚本代码，获取返回结果
	 * <p>
	 * 5.将脚本执行结果存入上下文环境之中
	 * 
	 * @param currentNode
	 *            当前正在处理的节点定义
	 * @param inputParamValues
	 *            运行节点的输入值
	 * @param context
	 *            当前运行时的上下文
	 */
	@Override
	protected void execute(RuntimeDynamicScriptNode currentNode, Map<String, Object> inputParamValues, RuleRuntimeContext context) {
		Validate.notNull(currentNode, "在进行节点定义执行时，必须要有至少一个节点定义RuntimeNode信息，请检查入参!!");
		String code = currentNode.getCode();

		Validate.notBlank(code, "在进行节点定义执行时，节点定义的code必须有值，请检查入参!!");

		Object scriptContext = inputParamValues.get(SCRIPT_CONTENT_PARAM);
		Validate.notNull(scriptContext, "当前正在运行的节点[%s]，是一个动态脚本节点，但是并没有发现入参名为_script的脚本代码内容，请检查!!", code);

		// Any object is accepted and turned into text with toString, so a non-string input serves
		// as script source as long as its text is not blank.
		String scriptContextValue = scriptContext.toString();
		Validate.notBlank(scriptContextValue, "当前正在运行的节点[%s]，是一个动态脚本节点，但是并没有发现入参名为_script的脚本代码内容，请检查!!", code);

		// 上下文参数
		Map<String, Object> contentMap = context.getParams();
		// 脚本上下文环境参数
		Map<String, Object> scriptInputsMap = new HashMap<>(contentMap);
		// The services go into the copy only, after the context params, so they replace any param
		// of the same name and never enter the context itself.
		scriptInputsMap.put("runtimeNodeService", runtimeNodeService);
		scriptInputsMap.put("runtimeDefinitionService", runtimeDefinitionService);
		Object _returnValue = scriptService.invoke(scriptContextValue, scriptInputsMap);

		Set<RuntimeNodeParams> outputParams = currentNode.getOutputs();
		// With no declared outputs the script still runs, but nothing is written to the context.
		if (outputParams != null) {
			for (RuntimeNodeParams item : outputParams) {
				boolean nullable = item.getNullable();
				String contextParamName = item.getContextParamName();
				String templateParamName = item.getTemplateParamName();

				// The reserved template name _return maps the script's return value; nullable is
				// not checked on this path, so a null return is stored as is.
				if (StringUtils.equals(templateParamName, "_return")) {
					contentMap.put(contextParamName, _returnValue);
				} else {
					// Other names are read from the map handed to the script, which also holds the
					// copied context params. A template name equal to an existing param therefore
					// returns that param's value even if the script set nothing.
					Object variableValue = scriptInputsMap.get(templateParamName);
					// A missing value fails only for a non-nullable output; a nullable one stores
					// null under its context name.
					if (variableValue == null && !nullable) {
						String errorMsg = String.format(
								"分析运行节点[%s]返回值时，发现指定的出参[%s]设定为not nullable，但是执行结果却没有返回值，请检查", code, templateParamName);
						throw new IllegalArgumentException(errorMsg);
					}
					contentMap.put(contextParamName, variableValue);
				}
			}
		}
	}

	@Override
	public Class<RuntimeDynamicScriptNode> mapping() {
		return RuntimeDynamicScriptNode.class;
	}
}
