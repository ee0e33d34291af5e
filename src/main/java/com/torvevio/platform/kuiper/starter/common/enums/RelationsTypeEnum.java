/*
 * Lists the four relation kinds a template property can have, each carrying its name as a string.
 */
package com.torvevio.platform.kuiper.starter.common.enums;

/**
 * 模板关联属性的关联类型，取值与saturn模型的RelationType名称一致
 */
public enum RelationsTypeEnum {
  MANY_TO_ONE("ManyToOne"),
  MANY_TO_MANY("ManyToMany"),
  ONE_TO_MANY("OneToMany"),
  ONE_TO_ONE("OneToOne");

  private String relation;

  RelationsTypeEnum(String relation) {
    this.relation = relation;
  }

  public String getRelation() {
    return relation;
  }
}
