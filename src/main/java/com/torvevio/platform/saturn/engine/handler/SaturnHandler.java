package com.torvevio.platform.saturn.engine.handler;

import com.torvevio.platform.saturn.context.SaturnContext;

/**
 * Saturn引擎的处理句柄，每一个生成器都基于引擎的上下文完成自己的工作
 *
 * @param <T> 处理结果的类型
 */
public interface SaturnHandler<T> {

  /**
   * 基于上下文进行处理
   *
   * @param context 静态模型产生引擎的上下文对象
   * @return 处理结果
   */
  T handle(SaturnContext context);
}
