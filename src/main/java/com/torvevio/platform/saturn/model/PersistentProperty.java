/*
 * Plain holder for one ordinary (non-relation) field of a model class, filled by a
 * JavassistAnalysis subclass. It carries the property's name, type, description and column, its
 * layout order, its constraints (length, nullable, primary key, unique, insertable, updatable),
 * its default control settings and a validation type. Three Boolean flags start true (nullable,
 * canInsert, canUpdate) and two start false (primaryKey, unique). Every other field stays null
 * until it is set.
 */
package com.torvevio.platform.saturn.model;

import com.torvevio.platform.saturn.engine.annotation.SaturnValidate;

/**
 * 静态模型中的一般属性描述信息
 */
public class PersistentProperty {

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
   * 最大长度
   */
  private Integer maxLen;

  /**
   * 是否允许为空
   */
  private Boolean nullable = true;

  /**
   * 是否是主键
   */
  private Boolean primaryKey = false;

  /**
   * 字段内容是否唯一
   */
  private Boolean unique = false;

  /**
   * 是否允许插入
   */
  private Boolean canInsert = true;

  /**
   * 是否允许更新
   */
  private Boolean canUpdate = true;

  /**
   * 默认控件类型（来自SaturnDefaultController注解）
   */
  private String defaultType;

  /**
   * 默认控件的K值
   */
  private String defaultKeys;

  /**
   * 默认控件的V值
   */
  private String defaultValues;

  /**
   * 属性的验证方式（来自SaturnValidate注解）
   */
  private SaturnValidate.ValidateType validateType;

  public String getPropertyName() {
    return propertyName;
  }

  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }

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

  /**
   * When the subclass leaves this blank, the analysis fills it from the name in a Column or
   * JoinColumn annotation on the field, and it stays null if neither gives a name.
   */
  public String getPropertyDbName() {
    return propertyDbName;
  }

  public void setPropertyDbName(String propertyDbName) {
    this.propertyDbName = propertyDbName;
  }

  /**
   * The analysis assigns a 1-based position counted over all non-static fields, starting with the
   * topmost superclass. Relations and skipped fields share the counter, so the indexes of
   * properties alone can have gaps. Example: fields id (in the superclass), name, org (a relation)
   * and code give properties the indexes 1, 2 and 4.
   */
  public Integer getIndex() {
    return index;
  }

  public void setIndex(Integer index) {
    this.index = index;
  }

  /**
   * Null until set; there is no default length.
   */
  public Integer getMaxLen() {
    return maxLen;
  }

  public void setMaxLen(Integer maxLen) {
    this.maxLen = maxLen;
  }

  /**
   * This and the other Boolean getters return whatever the setter stored, null included, so
   * unboxing them can throw.
   */
  public Boolean getNullable() {
    return nullable;
  }

  public void setNullable(Boolean nullable) {
    this.nullable = nullable;
  }

  public Boolean getPrimaryKey() {
    return primaryKey;
  }

  public void setPrimaryKey(Boolean primaryKey) {
    this.primaryKey = primaryKey;
  }

  public Boolean getUnique() {
    return unique;
  }

  public void setUnique(Boolean unique) {
    this.unique = unique;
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

  public String getDefaultType() {
    return defaultType;
  }

  public void setDefaultType(String defaultType) {
    this.defaultType = defaultType;
  }

  public String getDefaultKeys() {
    return defaultKeys;
  }

  public void setDefaultKeys(String defaultKeys) {
    this.defaultKeys = defaultKeys;
  }

  public String getDefaultValues() {
    return defaultValues;
  }

  public void setDefaultValues(String defaultValues) {
    this.defaultValues = defaultValues;
  }

  /**
   * Null unless the subclass sets a validation type.
   */
  public SaturnValidate.ValidateType getValidateType() {
    return validateType;
  }

  public void setValidateType(SaturnValidate.ValidateType validateType) {
    this.validateType = validateType;
  }
}
