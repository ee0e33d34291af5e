package com.torvevio.platform.mars.policy.process.runtime.service;

import com.torvevio.platform.mars.policy.process.cache.RuntimeDefinition;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

import java.util.Set;

/**
 * 规则节点定义的处理、运行期的节点定义服务接口
 * 
 * <p>
 * 在该接口中需要提供各种处理某运行期节点定义的对应的节点定义处理接口
 * </p>
 */
public interface RuntimeNodeService {

	/**
	 * 在指定的运行期定义中，找到唯一的起始运行期节点定义对象
	 * 
	 * @param definition
	 */
	RuntimeNode findStartByDefinition(RuntimeDefinition definition);

  /**
   * 在指定的运行期定义的执行过程中，找到第一个运行期节点定义对象
   * 
   * @param processorLinked
   */
  RuntimeNode findStartByRuntimeProcessorLinked(RuntimeProcessorLinked processorLinked);

  /**
	 * 在指定的运行期定义中，找到所有的截止运行期节点定义对象集合
	 * 
	 * @param definition
	 */
	Set<RuntimeNode> findEndByDefinition(RuntimeDefinition definition);

	/**
	 * 在指定的运行期上下文，以及指定的节点编号，查找对应的运行期节点定义对象
	 * 
	 * @param code
	 * @param context
	 */
	RuntimeNode findByCodeAndContext(String code, RuleRuntimeContext context);

	/**
	 * 在指定的运行期场景中，查找当前运行期定义节点后续的运行期节点对象
	 * 
	 * @param runtimeNode
	 * @param context
	 */
	RuntimeNode findNextByContext(RuntimeNode runtimeNode, RuleRuntimeContext context);

	/**
	 * 在指定的运行期场景中。查找当前运行期节点的，报错出现后，对应的异常处理节点
	 * 
	 * @param runtimeNode
	 * @param context
	 */
	RuntimeNode findExceptionNextByContext(RuntimeNode runtimeNode, RuleRuntimeContext context);
}
