package com.torvevio.platform.core.common.enums;

/**
 * 数据权限规则的比较方式：等于、不等于
 */
public enum AuthOperatorEnum {
  EQ, NEQ;
}
