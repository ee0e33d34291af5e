package com.torvevio.platform.mars.policy.process.runtime.service;

import java.util.Map;

/**
 * 运行时定义服务器接口
 */
public interface RuntimeDefinitionService {

  /**
   * 同步执行规则定义的方法，执行时需要根据当前规则的定义编号和版本号以及字典数据信息来执行当前引用定义
   * 。原则上可以不限制当前规则定义的结束节点数，但是由于在该方法中需要返回执行中定义的返回值信息，因此部分内容 则需要进行调整和处理
   * 
   * <p>
   * 执行当前方法返回的内容为在当前定义结束节点中的值，每个结束节点能且只能返回一个值，如果当前结束节点中无返回值，那么会默认当前 服务放回一个null值
   * </p>
   * 
   * @param code
   *          当前执行的规则定义编号
   * @param version
   *          当前执行的规则定义版本号
   * @param params
   *          当前规则执行实例中引入的字典数据信息
   */
  public Object process(String code, String version, Map<String, Object> params);

  /**
   * 异步执行规则定义的方法，执行时需要根据当前规则的定义编号和版本号以及字典数据信息来执行当前引用定义
   * 。原则上可以不限制当前规则定义的结束节点数目，也不需要指定返回值信息。
   * 
   * <p>
   * 执行当前定义的流程，所有任务都会去执行，但是却不需要主动返回信息。并且当前规则定义需要自己存储自己的执行结果，并且也需要自己处理自己的执行结果
   * </p>
   * 
   * @param code
   *          当前执行的规则定义编号
   * @param version
   *          当前执行的规则定义版本号
   * @param params
   *          当前规则执行实例中引入的字典数据信息
   */
  public Object processAsync(String code, String version, Map<String, Object> params);

  /**
   * 同步执行规则定义，运行完成后先执行回调再返回
   */
  public Object process(String code, String version, Map<String, Object> params, ProcessCallback processCallback);

  /**
   * 同步执行规则定义，每到达一个结束节点时执行结束回调，运行完成后先执行回调再返回
   */
  public Object process(String code, String version, Map<String, Object> params, ProcessCallback processCallback, EndRuleableCallback endRuleableCallback);

  /**
   * 异步执行规则定义（不限制结束节点数），运行完成后先执行回调再返回
   */
  public Object processAsync(String code, String version, Map<String, Object> params, ProcessCallback processCallback);

  /**
   * 异步执行规则定义（不限制结束节点数），每到达一个结束节点时执行结束回调，运行完成后先执行回调再返回
   */
  public Object processAsync(String code, String version, Map<String, Object> params, ProcessCallback processCallback, EndRuleableCallback endRuleableCallback);
}
