/*
 * Defines the two role kinds, each pairing a numeric type code with a display label, and finds a
 * constant from its label by scanning every constant in declaration order.
 */
package com.torvevio.platform.rbac.server.enums;

import java.util.Objects;

/**
 * 角色类型
 */
public enum RoleTypeEnum {
  /**
   * 功能角色
   */
  FUNCTION(1, "功能角色"),
  /**
   * 数据角色
   */
  DATA(2, "数据角色");

  private Integer type;

  private String desc;

  RoleTypeEnum(Integer type, String desc) {
    this.type = type;
    this.desc = desc;
  }

  /**
   * Matches the label exactly through Objects.equals, so a null, unknown or differently spaced
   * label returns null rather than throwing.
   */
  public static RoleTypeEnum valueOfDesc(String desc) {
    for (RoleTypeEnum roleTypeEnum : RoleTypeEnum.values()) {
      if (Objects.equals(roleTypeEnum.getDesc(), desc)) {
        return roleTypeEnum;
      }
    }
    return null;
  }

  public Integer getType() {
    return type;
  }

  public String getDesc() {
    return desc;
  }
}
