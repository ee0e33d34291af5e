package com.torvevio.platform.saturn.engine;

import com.torvevio.platform.saturn.context.SaturnContext;

/**
 * Saturn流程执行回调类
 */
public interface SaturnFuture {

  /**
   * 获取上下文对象
   * 
   * @return 当前上下文对象
   */
  SaturnContext getSaturnContext();

  /**
   * 判断静态数据模型是否初始化了
   * 
   * @return 如果成功，那么返回true，否则返回false
   */
  Boolean isInitiated();

  /**
   * 判断静态数据模型是否产生异常了
   * 
   * @return 如果成功，那么返回false，否则返回true
   */
  Boolean isException();

  /**
   * 获取错误异常信息
   * 
   * @return 错误异常信息
   */
  String errorMgs();

  /**
   * 等待本次引擎编译完成
   */
  void waitForCompleted();
}
