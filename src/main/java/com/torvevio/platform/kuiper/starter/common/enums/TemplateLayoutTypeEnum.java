/*
 * Maps each form layout target to the integer code that getType returns.
 */
package com.torvevio.platform.kuiper.starter.common.enums;

/**
 * 表单布局类型：1：pc端，2：移动端，3：打印端
 */
public enum TemplateLayoutTypeEnum {
  PC(1),
  MOBILE(2),
  PRINT(3);

  private Integer type;

  TemplateLayoutTypeEnum(Integer type) {
    this.type = type;
  }

  public Integer getType() {
    return type;
  }
}
