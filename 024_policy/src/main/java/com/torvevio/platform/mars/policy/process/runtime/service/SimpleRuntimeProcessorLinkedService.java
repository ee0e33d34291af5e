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
	 * Every method in this implementation ignores its arguments, keeps no processor chain and
	 * returns null. Callers using the returned link must handle null.
	 */
	@Override
	public RuntimeProcessorLinked start(RuleRuntimeContext context, RuntimeProcessorLinked runtimeProcessorLinked) {
		return null;
	}

	@Override
	public RuntimeProcessorLinked end(RuntimeProcessorLinked runtimeProcessorLinked, RuntimeNode runtimeNode) {
		return null;
	}

	@Override
	public RuntimeProcessorLinked exception(RuntimeProcessorLinked runtimeProcessorLinked, RuntimeNode runtimeNode,
			Throwable throwable) {
		return null;
	}

	@Override
	public RuntimeProcessorLinked next(RuntimeProcessorLinked runtimeProcessorLinked, RuntimeNode runtimeNode) {
		return null;
	}

}
