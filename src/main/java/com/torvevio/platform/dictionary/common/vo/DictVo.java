/*
 * Holds one dictionary, sitting between a DictCategoryVo above it and its DictItemVo entries
 * below. category is the owning, lazily fetched many-to-one link, matched on the category side by
 * DictCategoryVo.dicts. dictItems is the inverse one-to-many side, mapped by DictItemVo.dictEntity
 * and ordered by dictSort. itemNum is stored as its own field, and nothing in this class keeps it
 * equal to the size of dictItems.
 */
package com.torvevio.platform.dictionary.common.vo;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumnRelation;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OrderBy;

/**
 * 字典的记录信息
 */
@SaturnEntity(name = "字典的记录信息", description = "DictVo")
@ApiModel(value = "DictVo", description = " 字典的记录信息")
public class DictVo extends UuidVo {

  /**
   * Fixed version id for Java serialization; changing it breaks the reading of copies serialized
   * earlier.
   */
  private static final long serialVersionUID = 7649043001002183691L;
  /**
   * 字典列表号
   */
  @ApiModelProperty(name = "dictCode", value = "字典类型编号", required = true)
  @SaturnColumn(description = "字典类型编号")
  private String dictCode;

  /**
   * 字典列表名称
   */
  @ApiModelProperty(name = "dictTitle", value = "字典的标题", required = true)
  @SaturnColumn(description = "字典的标题")
  private String dictTitle;

  /**
   * 字典类型
   */
  @ApiModelProperty(name = "dictType", value = "字典的运营范围,先固定值为 通用/业务", required = true)
  @SaturnColumn(description = "字典的运营范围,先固定值为 通用/业务")
  private String dictType;

  /**
   * category
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @SaturnColumnRelation(type = SaturnColumnRelation.RelationType.ManyToOne)
  @SaturnColumn(description = "父级分类")
  private DictCategoryVo category;

  /**
   * 字典明细条数
   */
  @ApiModelProperty(name = "itemNum", value = "字典明细数量", required = true)
  @SaturnColumn(description = "字典明细数量")
  private Integer itemNum;

  /**
   * 字典说明
   */
  @ApiModelProperty(name = "description", value = "字典说明")
  @SaturnColumn(description = "字典说明")
  private String description;

  /**
   * 字典列表禁用启用状态
   */
  @ApiModelProperty(name = "dictStatus", value = "字典启用状态")
  @SaturnColumn(description = "字典启用状态")
  private Boolean dictStatus;

  /**
   * 字典列表对应的明细列表
   */
  @OrderBy("dictSort")
  @SaturnColumnRelation(type = SaturnColumnRelation.RelationType.OneToMany, master = false, mappedBy = "dictEntity")
  @SaturnColumn(description = "字典明细")
  private Set<DictItemVo> dictItems;

  /**
   * createTime
   */
  @ApiModelProperty(name = "createTime", value = "创建时间", required = true)
  @SaturnColumn(description = "创建时间")
  private Date createTime;

  /**
   * modifyTime
   */
  @ApiModelProperty(name = "modifyTime", value = "最后更新时间", required = true)
  @SaturnColumn(description = "最后更新时间")
  private Date modifyTime;

  /**
   * valueType
   */
  @ApiModelProperty(name = "valueType", value = "值类型", required = true)
  @SaturnColumn(description = "值类型")
  private String valueType;

  /**
   * projectName
   */
  @ApiModelProperty(name = "projectName", value = "当前项目名工程名")
  @SaturnColumn(description = "工程名")
  private String projectName;

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  /**
   * The value type is a free-form string, marked required for the API; this class applies no check
   * to it.
   */
  public String getValueType() {
    return valueType;
  }

  public void setValueType(String valueType) {
    this.valueType = valueType;
  }

  /**
   * dictCode is the identifier DictService uses for lookup, upgrade, onshelf, delete and export,
   * so two dicts sharing a code would make those calls ambiguous.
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

  /**
   * The API docs limit the type to two fixed values (general or business), but it is stored as a
   * plain String and nothing here enforces that.
   */
  public String getDictType() {
    return dictType;
  }

  public void setDictType(String dictType) {
    this.dictType = dictType;
  }

  /**
   * Setting category only assigns the reference; the category's dicts set is not updated here.
   */
  public DictCategoryVo getCategory() {
    return category;
  }

  public void setCategory(DictCategoryVo category) {
    this.category = category;
  }

  /**
   * A stored count, marked required, that this class never recomputes; for example, adding a third
   * item to dictItems leaves itemNum at whatever was set before.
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
   * A Boolean, so it may be null; DictService.findByStatus and findByConditions take a Boolean
   * status filter for this flag.
   */
  public Boolean getDictStatus() {
    return dictStatus;
  }

  public void setDictStatus(Boolean dictStatus) {
    this.dictStatus = dictStatus;
  }

  /**
   * Returns the stored set itself, not a copy; it is null until set, and adding an item here does
   * not set that item's dictEntity.
   */
  public Set<DictItemVo> getDictItems() {
    return dictItems;
  }

  public void setDictItems(Set<DictItemVo> dictItems) {
    this.dictItems = dictItems;
  }

  /**
   * Returns the stored mutable Date instance, so callers that change it also change this dict's
   * creation time.
   */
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
}
