/*
 * Maps one dictionary to the engine_dict table: its unique code, title, scope, category, status,
 * audit times and the lazily loaded set of its entries. The entry set is the inverse side of
 * DictItemEntity.dictEntity, so the link is stored only through each entry's own dictEntity field.
 * Entries load ordered by their dictSort.
 */
package com.torvevio.platform.dictionary.service.local.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * 字典的记录信息
 */
@ApiModel(value = "DictEntity", description = "字典的记录信息")
@Entity
@Table(name = "engine_dict")
public class DictEntity extends UuidEntity {

  private static final long serialVersionUID = 7649043001002183691L;

  /**
   * 字典列表号
   */
  @ApiModelProperty(name = "dictCode", value = "字典类型编号", required = true)
  @Column(name = "dict_code", nullable = false, unique = true, columnDefinition = "varchar(255) COMMENT '字典类型编号'")
  @SaturnColumn(description = "字典类型编号")
  private String dictCode;

  /**
   * 字典列表名称
   */
  @ApiModelProperty(name = "dictTitle", value = "字典的标题", required = true)
  @Column(name = "dict_title", columnDefinition = "varchar(255) COMMENT '字典的标题'")
  @SaturnColumn(description = "字典的标题")
  private String dictTitle;

  /**
   * 字典类型
   */
  @ApiModelProperty(name = "dictType", value = "字典的运营范围,先固定值为 通用/业务", required = true)
  @Column(name = "dict_type", columnDefinition = "varchar(255) COMMENT '字典的运营范围'")
  @SaturnColumn(description = "字典的运营范围,先固定值为 通用/业务")
  private String dictType;

  /**
   * 所属分类
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "category_id", columnDefinition = "varchar(255) COMMENT '父级分类'")
  @SaturnColumn(description = "父级分类")
  private DictCategoryEntity category;

  /**
   * 字典明细条数
   */
  @ApiModelProperty(name = "itemNum", value = "字典明细数量", required = true)
  @Column(name = "item_num", columnDefinition = "int(11) COMMENT '字典明细数量'")
  @SaturnColumn(description = "字典明细数量")
  private Integer itemNum;

  /**
   * 字典说明
   */
  @ApiModelProperty(name = "description", value = "字典说明")
  @Column(name = "description", columnDefinition = "varchar(255) COMMENT '字典说明'")
  @SaturnColumn(description = "字典说明")
  private String description;

  /**
   * 字典列表禁用启用状态
   */
  @ApiModelProperty(name = "dictStatus", value = "字典启用状态")
  @Column(name = "dict_status", columnDefinition = "bit(1) COMMENT '字典启用状态'")
  @SaturnColumn(description = "字典启用状态")
  private Boolean dictStatus;

  /**
   * 字典列表对应的明细列表
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "dictEntity")
  @OrderBy("dictSort")
  @SaturnColumn(description = "字典明细")
  private Set<DictItemEntity> dictItems;

  /**
   * The column is nullable and this class never fills in the time, so the caller must set it
   * before saving.
   */
  @ApiModelProperty(name = "createTime", value = "创建时间", required = true)
  @Column(name = "create_time", columnDefinition = "datetime COMMENT '创建时间'")
  @SaturnColumn(description = "创建时间")
  private Date createTime;

  /**
   * Like createTime, this is not touched by the entity itself; a save leaves the old value unless
   * the caller sets a new one.
   */
  @ApiModelProperty(name = "modifyTime", value = "最后更新时间", required = true)
  @Column(name = "modify_time", columnDefinition = "datetime COMMENT '最后更新时间'")
  @SaturnColumn(description = "最后更新时间")
  private Date modifyTime;

  /**
   * Free text: no set of allowed value types is checked here.
   */
  @ApiModelProperty(name = "valueType", value = "值类型")
  @Column(name = "value_type", columnDefinition = "varchar(255) COMMENT '值类型'")
  @SaturnColumn(description = "值类型")
  private String valueType;

  /**
   * Nullable and unchecked here; any string is stored as given.
   */
  @ApiModelProperty(name = "projectName", value = "当前项目名工程名")
  @Column(name = "project_name", columnDefinition = "varchar(255) COMMENT '工程名'")
  @SaturnColumn(description = "工程名")
  private String projectName;

  /**
   * The code is the dictionary's non-null, unique key, so the database rejects a save with a null
   * or duplicate code.
   */
  public String getDictCode() {
    return dictCode;
  }

  public void setDictCode(String dictCode) {
    this.dictCode = dictCode;
  }

  public String getDictTitle() {
    return dictTitle;
  }

  public void setDictTitle(String dictTitle) {
    this.dictTitle = dictTitle;
  }

  public String getDictType() {
    return dictType;
  }

  public void setDictType(String dictType) {
    this.dictType = dictType;
  }

  /**
   * Loaded lazily, so reading the category's fields after the persistence session has closed can
   * fail with a lazy-initialization error.
   */
  public DictCategoryEntity getCategory() {
    return category;
  }

  public void setCategory(DictCategoryEntity category) {
    this.category = category;
  }

  /**
   * A stored number, not derived from dictItems here: adding or removing entries leaves it
   * unchanged unless a caller updates it.
   */
  public Integer getItemNum() {
    return itemNum;
  }

  public void setItemNum(Integer itemNum) {
    this.itemNum = itemNum;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * A Boolean that may be null, which is distinct from false; unboxing a null into a boolean
   * throws a NullPointerException.
   */
  public Boolean getDictStatus() {
    return dictStatus;
  }

  public void setDictStatus(Boolean dictStatus) {
    this.dictStatus = dictStatus;
  }

  /**
   * Lazy, and null on a new entity until set; the elements come back ordered by dictSort.
   */
  public Set<DictItemEntity> getDictItems() {
    return dictItems;
  }

  /**
   * Does not set each entry's dictEntity, and this side does not own the column, so the entries'
   * links are not stored by this call.
   */
  public void setDictItems(Set<DictItemEntity> dictItems) {
    this.dictItems = dictItems;
  }

  public Date getCreateTime() {
    return createTime;
  }

  public void setCreateTime(Date createTime) {
    this.createTime = createTime;
  }

  public Date getModifyTime() {
    return modifyTime;
  }

  public void setModifyTime(Date modifyTime) {
    this.modifyTime = modifyTime;
  }

  public String getValueType() {
    return valueType;
  }

  public void setValueType(String valueType) {
    this.valueType = valueType;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }
}
