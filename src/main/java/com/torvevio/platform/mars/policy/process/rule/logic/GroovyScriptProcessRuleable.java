/*
 * Runs a stored groovy script chosen by the node's scriptId and maps its result map into the run's
 * context params. The scriptId leads to a rule source record. That record's script entity supplies
 * the content that is checked, the language and the id that is invoked. Inputs resolved by the
 * base class are merged with the context params and two runtime services before the call. Each
 * declared output is then read by its template name from the returned map and written under its
 * context name.
 */
package com.torvevio.platform.mars.policy.process.rule.logic;

import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.mars.entity.RuleSourceScriptEntity;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeParams;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.logic.RuntimeScriptNode;
import com.torvevio.platform.mars.policy.process.executor.ProcessorChain;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeDefinitionService;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeNodeService;
import com.torvevio.platform.mars.service.RuleSourceScriptService;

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
 * 该类会在规则引擎运行到该节点时被唤醒，并执行内部的方法
 * <p>
 * 该规则的运行主要分为四个步骤：
 * <p>
 * 第一步：根据当前规则节点的脚本Id属性，查找出对应的脚本内容{@link RuleSourceScriptEntity}信息
 * <p>
 * 第二步：利用{@link RuleRuntimeContext}实例及运行节点相关服务为当前脚本组装参数对象
 * <p>
 * 第三步：将第二步中组装的参数信息，以及脚本语言的实现类，调用
 * {@link ScriptService#invoke(String[], java.util.Map)}等方法执行当前脚本
 * <p>
 * 第四步：将得到的返回值重新放回{@link RuleRuntimeContext#params}属性之中，到出下一个运行节点时，为他准备好愿意的上下文参数
 */
@Component("groovyScriptProcessRuleable")
public class GroovyScriptProcessRuleable<T extends RuntimeScriptNode> extends AbstractLogicRuleable<RuntimeScriptNode>
		implements LogicRuleable<RuntimeScriptNode> {
	/**
	 * 具体执行脚本的服务
	 */
	@Autowired
	private ScriptService scriptService;

	@Autowired
	private RuntimeNodeService runtimeNodeService;

	@Autowired
	private RuntimeDefinitionService runtimeDefinitionService;

	/**
	 * 脚本服务对象
	 */
	@Autowired
	private RuleSourceScriptService ruleSourceScriptService;

	private static final Logger LOGGER = LoggerFactory.getLogger(GroovyScriptProcessRuleable.class);

	@Override
	public void doProcess(RuntimeScriptNode currentNode, RuleRuntimeContext context, RuntimeProcessorLinked runtimeProcessorLinked, ProcessorChain processChain) {
		// Inputs, the script call and the output mapping all finish before the chain moves on, so
		// the next node sees the written values.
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
	protected void execute(RuntimeScriptNode currentNode, Map<String, Object> inputParamValues, RuleRuntimeContext context) {
		String code = currentNode.getCode();

		Validate.notBlank(code, "在进行节点定义执行时，节点定义的code必须有值，请检查入参!!");
		Validate.notNull(currentNode, "运行节点[%s]时，未发现处理源信息，请检查!!", code);

		String scriptId = currentNode.getScriptId();
		// A blank scriptId fails before any lookup is made.
		Validate.notBlank(scriptId, "运行节点[%s]时，未发现指定的脚本Id信息，请检查!!", code);

		// 获取指定的规则脚本源
		RuleSourceScriptEntity ruleSourceScript = ruleSourceScriptService.findById(scriptId);
		Validate.notNull(ruleSourceScript, "运行节点[%s]时，未发现指定的脚本Id信息，请检查!!", code);

		// 查找当前脚本的内容
		ScriptEntity scriptEntity = ruleSourceScript.getScript();
		// The content is fetched only to check that it is not blank; the call below passes the
		// script id, not this text.
		String scriptContent = scriptService.findContentById(scriptEntity.getId());

		Validate.notBlank(scriptContent, "运行节点[%s]时，未发现指定的脚本信息，请检查!!", code);

		// 判断当前脚本是否合法
		String language = scriptEntity.getLanguage();

		// Only the exact, case-sensitive value groovy is accepted; a null language fails too.
		Validate.isTrue(StringUtils.equals(language, "groovy"), "运行节点[%s]时，发现脚本类型不匹配，请检查!!", code);

		// Context params are added after the resolved inputs, so a param with the same key
		// replaces an input value, and the two services then replace both.
		inputParamValues.putAll(context.getParams());
		inputParamValues.put("runtimeNodeService", runtimeNodeService);
		inputParamValues.put("runtimeDefinitionService", runtimeDefinitionService);

		Map<String, Object> outputParamValues = null;
		try {
			// 执行本次脚本
			outputParamValues = scriptService.invoke(new String[] {scriptEntity.getId()}, inputParamValues);
		} catch (InvokeProxyException e) {
			// An InvokeProxyException is logged with its stack trace and rethrown as
			// IllegalArgumentException with its cause; exceptions of other types are not caught
			// here.
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException(e.getMessage(), e);
		}

		// A null result becomes an empty map, so every non-nullable output then fails below, and
		// each nullable one stores null.
		if (outputParamValues == null) {
			outputParamValues = new HashMap<>();
		}

		// 写入到上下文参数之中
		Map<String, Object> contentMap = context.getParams();
		Set<RuntimeNodeParams> outputParams = currentNode.getOutputs();
		// With no declared outputs nothing is written back to the context.
		if (outputParams != null) {
			for (RuntimeNodeParams item : outputParams) {
				// 通过摸板参数名称取值
				boolean nullable = item.getNullable();
				String templateParamName = item.getTemplateParamName();
				String contextParamName = item.getContextParamName();

				// Outputs come only from the map returned by the script, not from the input map,
				// unlike the dynamic script node.
				Object outputValue = outputParamValues.get(templateParamName);
				if (outputValue == null && !nullable) {
					String errorMsg = String.format(
							"分析运行节点[%s]返回值时，发现指定的出参[%s]设定为not nullable，但是执行结果却没有返回值，请检查", code, templateParamName);
					throw new IllegalArgumentException(errorMsg);
				}
				// A null value for a nullable output is still put, which replaces any earlier
				// value under that context name.
				contentMap.put(contextParamName, outputValue);
			}
		}
	}

	@Override
	public Class<RuntimeScriptNode> mapping() {
		return RuntimeScriptNode.class;
	}
}
