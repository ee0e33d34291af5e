package com.torvevio.platform.mars.policy.process.runtime.service;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

import org.springframework.stereotype.Component;

/**
 * <p>
 * RuntimeProcessorLinkedService简单实现
 * </p>
 */
@Component("simpleRuntimeProcessorLinkedService")
public class SimpleRuntimeProcessorLinkedService implements RuntimeProcessorLinkedService {

	/**
	 * The chain is registered on the context, where a join node counts the chains that ended at
	 * it; next and exception record the node reached, end also records it as the terminator.
	 */
	@Override
	public RuntimeProcessorLinked start(RuleRuntimeContext context, RuntimeProcessorLinked runtimeProcessorLinked) {
		context.getRuntimeProcessorLinkeds().add(runtimeProcessorLinked);
		return runtimeProcessorLinked;
	}

	@Override
	public RuntimeProcessorLinked end(RuntimeProcessorLinked runtimeProcessorLinked, RuntimeNode runtimeNode) {
		runtimeProcessorLinked.setCurrentNode(runtimeNode);
		runtimeProcessorLinked.setTerminator(runtimeNode);
		return runtimeProcessorLinked;
	}

	@Override
	public RuntimeProcessorLinked exception(RuntimeProcessorLinked runtimeProcessorLinked, RuntimeNode runtimeNode,
			Throwable throwable) {
		runtimeProcessorLinked.setCurrentNode(runtimeNode);
		return runtimeProcessorLinked;
	}

	@Override
	public RuntimeProcessorLinked next(RuntimeProcessorLinked runtimeProcessorLinked, RuntimeNode runtimeNode) {
		runtimeProcessorLinked.setCurrentNode(runtimeNode);
		return runtimeProcessorLinked;
	}

}
