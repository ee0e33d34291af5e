/*
 * SQL operators with their text form. LLIKE, RLIKE and LIKE all hold "like", and the four interval
 * constants hold bracket notation rather than SQL, so the text alone does not tell these constants
 * apart.
 */
package com.torvevio.platform.core.common.enums;

/**
 * 数据视图条件与数据权限中可用的SQL操作符
 */
public enum SqlOperatorEnum {
  EQ("="), NEQ("<>"), GT(">"), LT("<"), GE(">="), LE("<="),
  LLIKE("like"), RLIKE("like"), LIKE("like"),
  IN("in"), NIN("not in"),
  /** 左闭右闭 */
  LC_RC("[]"),
  /** 左开右闭 */
  LO_RC("(]"),
  /** 左开右开 */
  LO_RO("()"),
  /** 左闭右开 */
  LC_RO("[)"),
  BETWEEN("between");

  private final String oprtValue;

  SqlOperatorEnum(String oprtValue) {
    this.oprtValue = oprtValue;
  }

  public String getOprtValue() {
    return oprtValue;
  }
}
