/*
 * Maps one data-permission pre-rule row: a named rule with a unique code and a priority, tied to
 * exactly one data-permission record and owning a set of rule items. The item table holds the
 * foreign key, so this entity reads its items through the inverse side of that link. Both
 * associations load lazily, only when first touched inside an open persistence session.
 */
package com.torvevio.platform.core.entity.dauth;

import com.torvevio.platform.core.entity.UuidOpEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.OrderBy;

/**
 * @description : 数据权限前置规则实体
 */
@ApiModel(value = "DataAuthPreRuleEntity", description = "数据权限前置规则实体")
@Entity
@Table(name = "engine_data_auth_prerule")
@org.hibernate.annotations.Table(appliesTo = "engine_data_auth_prerule", comment = "数据权限前置规则实体")
public class DataAuthPreRuleEntity extends UuidOpEntity {
  private static final long serialVersionUID = -1L;

  @ApiModelProperty(name = "name", value = "前置规则名称", required = true)
  @Column(name = "name", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '前置规则名称'")
  @SaturnColumn(description = "前置规则名称")
  private String name;

  /**
   * Unique across the whole table and capped at 64 characters, so two pre-rules cannot share a
   * code even under different data-permission records.
   */
  @ApiModelProperty(name = "code", value = "前置规则code编码", required = true)
  @Column(name = "code", length = 64, nullable = false, unique = true, columnDefinition = "varchar(64) COMMENT '前置规则code编码'")
  @SaturnColumn(description = "前置规则code编码")
  private String code;

  /**
   * Lower values mean higher priority, and the column text limits them to zero or more, but
   * nothing in this class checks the range.
   */
  @ApiModelProperty(name = "sortIndex", value = "优先级排序  值越小，优先级越高;取值范围：大于等于0", required = true)
  @Column(name = "sort_index", nullable = false, columnDefinition = "int(11) COMMENT '优先级排序  值越小，优先级越高;取值范围：大于等于0'")
  @SaturnColumn(description = "优先级排序")
  private Integer sortIndex;

  @ApiModelProperty(value = "项目名")
  @Column(name = "project_name", columnDefinition = "varchar(255) default '' COMMENT '项目名'")
  @SaturnColumn(description = "项目名")
  private String projectName;

  /**
   * Stored as an integer flag; the value 0 is a database column default, and this class sets no
   * value of its own when the field is left null.
   */
  @ApiModelProperty(value = "是否默认前置规则")
  @Column(name = "is_default", columnDefinition = "int(2) default 0 COMMENT '是否默认前置规则'")
  @SaturnColumn(description = "是否默认前置规则")
  private Integer isDefault;

  /**
   * The join column is not nullable, so a rule must be attached to a data-permission record before
   * it is flushed; reading it outside a session fails with Hibernate's lazy-initialization error.
   */
  @ManyToOne(fetch = FetchType.LAZY, targetEntity = DataAuthEntity.class)
  @JoinColumn(name = "data_view_auth_id", nullable = false, columnDefinition = "varchar(64) COMMENT '关联的数据权限'")
  @SaturnColumn(description = "关联的数据权限")
  private DataAuthEntity dataAuth;

  /**
   * Inverse side owned by each item's preRule field: adding an item to this set alone stores no
   * link, so the item's preRule must be set too. Hibernate applies the ordering clause when it
   * loads the collection.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "preRule")
  @SaturnColumn(description = "前置规则明细")
  @OrderBy(clause = "sortIndex")
  private Set<DataAuthPreRuleItemEntity> preAuthItems;

  public Integer getIsDefault() {
    return isDefault;
  }

  public void setIsDefault(Integer isDefault) {
    this.isDefault = isDefault;
  }

  public DataAuthEntity getDataAuth() {
    return dataAuth;
  }

  public void setDataAuth(DataAuthEntity dataAuth) {
    this.dataAuth = dataAuth;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public Integer getSortIndex() {
    return sortIndex;
  }

  public void setSortIndex(Integer sortIndex) {
    this.sortIndex = sortIndex;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public Set<DataAuthPreRuleItemEntity> getPreAuthItems() {
    return preAuthItems;
  }

  public void setPreAuthItems(Set<DataAuthPreRuleItemEntity> preAuthItems) {
    this.preAuthItems = preAuthItems;
  }
}
