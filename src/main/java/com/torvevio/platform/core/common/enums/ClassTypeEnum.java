/*
 * Ways an interceptor class can be given, each with a fixed integer code (0 or 1) returned by
 * getType.
 */
package com.torvevio.platform.core.common.enums;

/**
 * 拦截器类的给出方式：完整类名或Spring bean名
 */
public enum ClassTypeEnum {
  CLASS_PATH(0), BEAN_NAME(1);

  private final Integer type;

  ClassTypeEnum(Integer type) {
    this.type = type;
  }

  public Integer getType() {
    return type;
  }
}
