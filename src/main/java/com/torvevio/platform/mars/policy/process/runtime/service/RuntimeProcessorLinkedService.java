package com.torvevio.platform.mars.policy.process.runtime.service;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

/**
 * 规则的运行期过程链定义的处理接口，用来处理在进行规则实例执行的过程中，针对过程链的一系列处理逻辑
 */
public interface RuntimeProcessorLinkedService {

  /**
   * 开始创建一个新的运行期过程链对应的实体类的对象，在当前对象当中记录相应的运行期过程链的结构信息
   * 
   * @param context
   * @param parentProcessorLinked
   */
  RuntimeProcessorLinked start(RuleRuntimeContext context, RuntimeProcessorLinked parentProcessorLinked);

  /**
   * 完善当前的过程链的实体对象信息，并传递给下一个执行节点，并且构建下一节点执行的主要 内容
   * 
   * @param runtimeProcessorLinked
   * @param currentRuntimeNode
   */
  RuntimeProcessorLinked next(RuntimeProcessorLinked runtimeProcessorLinked, RuntimeNode currentRuntimeNode);

  /**
   * 完善当前的过程链的实体对象信息，并进行当前过程链在进行最后续处理之后，继续调用后续的执行节点
   * 
   * @param runtimeProcessorLinked
   * @param currentRuntimeNode
   */
  RuntimeProcessorLinked end(RuntimeProcessorLinked runtimeProcessorLinked, RuntimeNode currentRuntimeNode);

  /**
   * 在执行过程中，如果出现异常，那么如何确定下一个执行节点，又或者是当前节点为结束节点，我们如何进行判别
   * 
   * @param runtimeProcessorLinked
   * @param currentRuntimeNode
   * @param exception
   * @return
   */
  RuntimeProcessorLinked exception(RuntimeProcessorLinked runtimeProcessorLinked, RuntimeNode currentRuntimeNode, Throwable exception);
}
