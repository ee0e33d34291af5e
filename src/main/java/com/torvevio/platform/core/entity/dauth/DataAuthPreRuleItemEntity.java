/*
 * Maps one item of a pre-rule: its position, an and/or link type, the data-permission type it
 * refers to, and its set of values. Each item belongs to exactly one pre-rule and one permission
 * type, both required foreign keys loaded lazily. It is the owning side of the pre-rule's item set
 * and the inverse side of its own value set.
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

/**
 * @description : 数据权限前置规则明细实体
 */
@ApiModel(value = "DataAuthPreRuleItemEntity", description = "数据权限前置规则明细实体")
@Entity
@Table(name = "engine_data_auth_prerule_item")
@org.hibernate.annotations.Table(appliesTo = "engine_data_auth_prerule_item", comment = "数据权限前置规则明细实体")
public class DataAuthPreRuleItemEntity extends UuidOpEntity {
  private static final long serialVersionUID = -1L;

  /**
   * Same convention as the pre-rule's own order: smaller means higher priority, zero or more, with
   * no check in this class.
   */
  @ApiModelProperty(name = "sortIndex", value = "优先级排序  值越小，优先级越高;取值范围：大于等于0", required = true)
  @Column(name = "sort_index", nullable = false, columnDefinition = "int(11) COMMENT '优先级排序  值越小，优先级越高;取值范围：大于等于0'")
  @SaturnColumn(description = "优先级排序")
  private Integer sortIndex;

  /**
   * The column text allows "and" or "or" and the database defaults it to 'or', yet the field is
   * plain text, so any other spelling is stored as given.
   */
  @ApiModelProperty(name = "linkType", value = "逻辑连接类型：and or", required = true)
  @Column(name = "link_type", length = 64, nullable = false, columnDefinition = "varchar(64) default 'or' COMMENT '逻辑连接类型：and or'")
  @SaturnColumn(description = "逻辑连接类型")
  private String linkType;

  /**
   * This field owns the link read by the pre-rule's preAuthItems set; setting it is what writes
   * pre_rule_id.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "pre_rule_id", nullable = false, columnDefinition = "varchar(64) COMMENT '对应的数据权限前置规则'")
  @SaturnColumn(description = "对应的数据权限前置规则")
  private DataAuthPreRuleEntity preRule;

  /**
   * Required lazy link to the permission type this item refers to; reading it needs an open
   * session.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "auth_type_id", nullable = false, columnDefinition = "varchar(64) COMMENT '数据权限的关联种类'")
  @SaturnColumn(description = "数据权限的关联种类")
  private DataAuthTypeEntity authType;

  /**
   * Inverse side owned by each value's preRuleItem field; values added only to this set are not
   * linked on save.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "preRuleItem")
  @SaturnColumn(description = "前置规则明细项所对应的值")
  private Set<DataAuthPreRuleValuesEntity> values;

  public Set<DataAuthPreRuleValuesEntity> getValues() {
    return values;
  }

  public void setValues(Set<DataAuthPreRuleValuesEntity> values) {
    this.values = values;
  }

  public Integer getSortIndex() {
    return sortIndex;
  }

  public void setSortIndex(Integer sortIndex) {
    this.sortIndex = sortIndex;
  }

  public String getLinkType() {
    return linkType;
  }

  public void setLinkType(String linkType) {
    this.linkType = linkType;
  }

  public DataAuthPreRuleEntity getPreRule() {
    return preRule;
  }

  public void setPreRule(DataAuthPreRuleEntity preRule) {
    this.preRule = preRule;
  }

  public DataAuthTypeEntity getAuthType() {
    return authType;
  }

  public void setAuthType(DataAuthTypeEntity authType) {
    this.authType = authType;
  }
}
