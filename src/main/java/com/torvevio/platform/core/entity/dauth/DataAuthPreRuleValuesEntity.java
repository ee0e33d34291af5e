/*
 * Maps one value row of a pre-rule item: the stored value, the name shown for it, and the required
 * link to its item. This entity owns the foreign key behind the item's values set, and unlike the
 * other rule entities it extends the plain UUID base.
 */
package com.torvevio.platform.core.entity.dauth;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * @description : 数据权限前置规则明细项所对应的值
 */
@ApiModel(value = "DataAuthPreRuleValuesEntity", description = "数据权限前置规则明细项所对应的值")
@Entity
@Table(name = "engine_data_auth_prerule_values")
@org.hibernate.annotations.Table(appliesTo = "engine_data_auth_prerule_values", comment = "数据权限前置规则明细项所对应的值")
public class DataAuthPreRuleValuesEntity extends UuidEntity {
  private static final long serialVersionUID = -1L;

  /**
   * The stored value is capped at 64 characters while the display name allows 255; both columns
   * reject null.
   */
  @ApiModelProperty(name = "value", value = "值数据", required = true)
  @Column(name = "value", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '值数据'")
  @SaturnColumn(description = "值数据")
  private String value;

  @ApiModelProperty(name = "displayName", value = "显示名称", required = true)
  @Column(name = "display_name", nullable = false, columnDefinition = "varchar(255) COMMENT '显示名称'")
  @SaturnColumn(description = "显示名称")
  private String displayName;

  /**
   * Setting this field is what writes pre_rule_item_id; the item's values set reflects it only
   * after a reload or when the caller keeps both sides in step.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "pre_rule_item_id", nullable = false, columnDefinition = "varchar(64) COMMENT '关联的前置规则明细'")
  @SaturnColumn(description = "关联的前置规则明细")
  private DataAuthPreRuleItemEntity preRuleItem;

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public DataAuthPreRuleItemEntity getPreRuleItem() {
    return preRuleItem;
  }

  public void setPreRuleItem(DataAuthPreRuleItemEntity preRuleItem) {
    this.preRuleItem = preRuleItem;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
