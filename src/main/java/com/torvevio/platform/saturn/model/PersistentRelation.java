/*
 * Describes one relation field, meaning a reference or a collection pointing to another model
 * class. Along with the column and constraint data it shares with ordinary properties, it records
 * the declaring class, the relation type, the mappedBy name and an owner-side flag. The relation
 * service uses propertyName, propertyClass and mappedBy to pair this relation with the relation on
 * the other class that points back.
 */
package com.torvevio.platform.saturn.model;

/**
 * 静态模型中的关联属性描述信息
 */
public class PersistentRelation {

  /**
   * The constant names are the four JPA relation annotation names.
   */
  public static enum RelationType {
    ManyToOne, ManyToMany, OneToMany, OneToOne
  }

  /**
   * 关联属性所在（声明这个关联）的持久化类的完整名称
   */
  private String persistentClassName;

  /**
   * 属性名
   */
  private String propertyName;

  /**
   * 属性类型的名称；集合关联时为集合元素的类型
   */
  private String propertyClass;

  /**
   * 属性说明
   */
  private String propertyDesc;

  /**
   * 属性对应的数据库字段名
   */
  private String propertyDbName;

  /**
   * 属性所在的索引位置，常用于界面布局时的先后顺序
   */
  private Integer index;

  /**
   * 是否允许为空
   */
  private Boolean nullable = true;

  /**
   * 是否允许插入
   */
  private Boolean canInsert = true;

  /**
   * 是否允许更新
   */
  private Boolean canUpdate = true;

  /**
   * 关联类型
   */
  private RelationType relationType;

  /**
   * 关联的mappedBy设定
   */
  private String mappedBy;

  /**
   * 是否为关联的主控方（ManyToMany）
   */
  private Boolean masterMapping = false;

  /**
   * The analysis overwrites this with the name of the class being analysed, so a relation
   * inherited from a superclass reports the subclass.
   */
  public String getPersistentClassName() {
    return persistentClassName;
  }

  public void setPersistentClassName(String persistentClassName) {
    this.persistentClassName = persistentClassName;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }

  /**
   * The relation service uses this as the key into the class map to reach the other side, so that
   * lookup finds a class only when the value is a full class name.
   */
  public String getPropertyClass() {
    return propertyClass;
  }

  public void setPropertyClass(String propertyClass) {
    this.propertyClass = propertyClass;
  }

  public String getPropertyDesc() {
    return propertyDesc;
  }

  public void setPropertyDesc(String propertyDesc) {
    this.propertyDesc = propertyDesc;
  }

  public String getPropertyDbName() {
    return propertyDbName;
  }

  public void setPropertyDbName(String propertyDbName) {
    this.propertyDbName = propertyDbName;
  }

  public Integer getIndex() {
    return index;
  }

  public void setIndex(Integer index) {
    this.index = index;
  }

  public Boolean getNullable() {
    return nullable;
  }

  public void setNullable(Boolean nullable) {
    this.nullable = nullable;
  }

  public Boolean getCanInsert() {
    return canInsert;
  }

  public void setCanInsert(Boolean canInsert) {
    this.canInsert = canInsert;
  }

  public Boolean getCanUpdate() {
    return canUpdate;
  }

  public void setCanUpdate(Boolean canUpdate) {
    this.canUpdate = canUpdate;
  }

  public RelationType getRelationType() {
    return relationType;
  }

  public void setRelationType(RelationType relationType) {
    this.relationType = relationType;
  }

  /**
   * When this is not blank, findByTargetPropertyName first looks on the target class for a
   * relation with this name whose type is the class being queried.
   */
  public String getMappedBy() {
    return mappedBy;
  }

  public void setMappedBy(String mappedBy) {
    this.mappedBy = mappedBy;
  }

  public Boolean getMasterMapping() {
    return masterMapping;
  }

  public void setMasterMapping(Boolean masterMapping) {
    this.masterMapping = masterMapping;
  }
}
