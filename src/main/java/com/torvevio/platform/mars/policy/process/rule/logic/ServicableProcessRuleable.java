/*
 * Executes a rule node that names a servicable method and stores that method's return value in the
 * rule context. execute turns the node's input values into InvokeParams, calls the named method
 * through ServicableMethodService, and writes the result under the context name of the node's
 * output parameter. doProcess first runs the node through the base class's process and then hands
 * control to the processor chain. mapping ties this handler to RuntimeServicableNode.
 */
package com.torvevio.platform.mars.policy.process.rule.logic;

import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeParams;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.logic.RuntimeServicableNode;
import com.torvevio.platform.mars.policy.process.executor.ProcessorChain;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 服务化执行类，负责执行当前规则节点 这里之所以称为Servicable，目的是将mars-core中定义的具体service类的参数通过反射的方式进行调用，我们将这种可反射的
 * service方法称为：servicable method
 * <p>
 * 如果有需要，可以将其进行扩展
 */
@Component("servicableProcessRuleable")
public class ServicableProcessRuleable<T extends RuntimeServicableNode> extends AbstractLogicRuleable<RuntimeServicableNode>
		implements LogicRuleable<RuntimeServicableNode> {
	/**
	 * 可服务化的方法服务类
	 */
	@Autowired
	private ServicableMethodService servicableMethodService;

	@Override
	public void doProcess(RuntimeServicableNode currentNode, RuleRuntimeContext context, RuntimeProcessorLinked runtimeProcessorLinked, ProcessorChain processChain) {
		// 执行方法
		super.process(currentNode, runtimeProcessorLinked);
		// Called only after super.process has returned, so the chain moves on once this node's own
		// processing is done.
		processChain.doProcessNode(context, runtimeProcessorLinked);
	}

	@Override
	protected void execute(RuntimeServicableNode currentNode, Map<String, Object> inputParamValues, RuleRuntimeContext context) {
		String code = currentNode.getCode();
		String servicableMethod = currentNode.getServicableMethod();
		// Validate.notBlank throws when the method name is null, empty or whitespace only, and the
		// message names the node code.
		Validate.notBlank(servicableMethod, "运行节点[%s]时，未发现指定的服务源信息，请检查!!", code);

		InvokeParams invokeParams = new InvokeParams(inputParamValues);

		Object result = null;
		try {
			result = servicableMethodService.invoke(servicableMethod, null, invokeParams);
		} catch (InvokeProxyException e) {
			// Rethrows the checked invoke failure as an unchecked exception and keeps the original
			// message and cause.
			throw new IllegalArgumentException(e.getMessage(), e);
		}

		Map<String, Object> contentMap = context.getParams();

		// 出参要么不设定，要么只能设定一个，用于接收服务方法的返回值
		Set<RuntimeNodeParams> outputParams = currentNode.getOutputs();
		// Allows null, empty or exactly one output; for example, two outputs throw before anything
		// is written to the context.
		Validate.isTrue(outputParams == null || outputParams.size() == 0 || (outputParams != null && outputParams.size() == 1),
				"运行节点[%s]时，发现其设定的出参不符合要求(要么不设定返回值，要么只设置一个返回值参数)!!", code);
		// With no output the result is discarded; otherwise the single output's context name
		// receives it, replacing any earlier value under that name.
		if (outputParams != null && !outputParams.isEmpty()) {
			RuntimeNodeParams outputParam = outputParams.iterator().next();
			String contextParamName = outputParam.getContextParamName();
			contentMap.put(contextParamName, result);
		}
	}

	@Override
	public Class<RuntimeServicableNode> mapping() {
		return RuntimeServicableNode.class;
	}
}
