package com.torvevio.platform.mars.service.process;

import com.torvevio.platform.mars.service.cache.RuntimeDefinition;
import com.torvevio.platform.mars.service.cache.RuntimeNode;

import java.util.Map;

/**
 * 运行时规则节点的基础服务。
 */
public interface RuntimeNodeService {

  /**
   * 根据规则定义获取到开始节点信息。
   * 
   * @param detail
   * @return
   */
  public RuntimeNode findStartByCodeAndVersion(RuntimeDefinition detail);

  /**
   * 根据当前运行时节点，找到其下一个运行时节点信息。
   * 
   * @param currentNode
   * @param runtimeContext
   * @return
   */
  public RuntimeNode findNextByDefinition(RuntimeNode currentNode, RuleRuntimeContext runtimeContext);

  /**
   * 查找当前运行时节点，出现异常后的下一节点。
   * 
   * @param currentNode
   * @param runtimeContext
   * @return
   */
  public RuntimeNode findExceptionNextByDefinition(RuntimeNode currentNode, RuleRuntimeContext runtimeContext);

  /**
   * 执行固定方法并启动流程。
   * 
   * @param ruleCode
   * @param traceId
   * @return
   */
  public Object process(String ruleCode, String traceId);

  /**
   * 执行固定方法并启动流程。
   * 
   * @param ruleCode
   * @param params
   * @param traceId
   * @return
   */
  public Object process(String ruleCode, Map<String, Object> params, String traceId);

  /**
   * 调用规则链进行运行。
   * 
   * @param runtime
   */
  public void process(RuntimeNode runtime);

  /**
   * 携带初始化参数调用规则链。
   * 
   * @param runtime
   * @param params
   */
  public void process(RuntimeNode runtime, Map<String, Object> params);
}
