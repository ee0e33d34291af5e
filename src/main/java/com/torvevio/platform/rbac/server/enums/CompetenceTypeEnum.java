/*
 * Pairs each competence kind with a fixed Integer code and a display label, which getType and
 * getDesc return.
 */
package com.torvevio.platform.rbac.server.enums;

/**
 * 功能的类型（viewItem的取值）：0为功能接口，1为菜单
 */
public enum CompetenceTypeEnum {
  /**
   * 功能接口（非菜单项）
   */
  COMPETENCE_VIEW_ITEM_ZERO(0, "功能接口"),
  /**
   * 菜单
   */
  COMPETENCE_VIEW_ITEM_ONE(1, "菜单");

  /**
   * Boxed Integer code, set once by the constructor.
   */
  private Integer type;

  private String desc;

  CompetenceTypeEnum(Integer type, String desc) {
    this.type = type;
    this.desc = desc;
  }

  public Integer getType() {
    return type;
  }

  public String getDesc() {
    return desc;
  }
}
