/*
 * Comparison kinds used by data permission rules, as plain constants that carry no operator text.
 */
package com.torvevio.platform.core.common.enums;

/**
 * 数据权限规则的比较方式：等于、不等于、包含、不包含
 */
public enum AuthOperatorEnum {
  EQ, NEQ, IN, NIN;
}
