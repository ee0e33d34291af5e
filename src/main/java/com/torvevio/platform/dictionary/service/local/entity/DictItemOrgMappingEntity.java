/*
 * Links one dictionary entry to one organisation in engine_dict_item_org_mapping. The organisation
 * is held only as its code string, not as a relation, so nothing here checks that the code exists;
 * the custom repository joins on it at query time.
 */
package com.torvevio.platform.dictionary.service.local.entity;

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
 * 字典明细与组织机构的绑定关系
 */
@ApiModel(value = "DictItemOrgMappingEntity", description = "字典明细与组织机构的绑定关系")
@Entity
@Table(name = "engine_dict_item_org_mapping")
public class DictItemOrgMappingEntity extends UuidEntity {

  private static final long serialVersionUID = -5128949257399160408L;

  /**
   * Lazy and nullable; the paged repository query left-joins the entry, so a mapping without one
   * still appears there with empty entry columns.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "dict_item", columnDefinition = "varchar(255) COMMENT '字典明细'")
  @SaturnColumn(description = "字典明细")
  private DictItemEntity dictItem;

  /**
   * Both repository queries inner-join engine_org on this code, so a mapping whose code matches no
   * organisation is dropped from their results.
   */
  @ApiModelProperty(name = "orgCode", value = "组织机构编码")
  @Column(name = "org_code", columnDefinition = "varchar(255) COMMENT '组织机构编码'")
  @SaturnColumn(description = "组织机构编码")
  private String orgCode;

  public DictItemEntity getDictItem() {
    return dictItem;
  }

  public void setDictItem(DictItemEntity dictItem) {
    this.dictItem = dictItem;
  }

  public String getOrgCode() {
    return orgCode;
  }

  public void setOrgCode(String orgCode) {
    this.orgCode = orgCode;
  }
}
