package com.torvevio.platform.mars.service.process;

/**
 * 规则流程处理状态的枚举类型。
 */
public enum RuleProcessStatus {
  /**
   * 表示正常状态
   */
  NORMAL,

  /**
   * 表示异常状态
   */
  EXCEPTION,

  /**
   * 表示规则执行完毕，可以结束运行
   */
  DONE;
}
