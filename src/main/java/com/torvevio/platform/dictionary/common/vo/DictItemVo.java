/*
 * Holds one entry of a dictionary: a key/value pair with its sort position, enabled flag, creation
 * time and project name. dictEntity links the entry to its owning DictVo through a lazily fetched
 * many-to-one relation. This is the owning side of the link, and DictVo.dictItems is mapped by it.
 */
package com.torvevio.platform.dictionary.common.vo;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumnRelation;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.FetchType;
import javax.persistence.ManyToOne;

/**
 * 字典明细的记录信息
 */
@SaturnEntity(name = "字典明细信息", description = "DictItemVo")
@ApiModel(value = "DictItemVo", description = " 字典明细的记录信息")
public class DictItemVo extends UuidVo {

  /**
   * Fixed version id for Java serialization; copies serialized under a different value will not
   * deserialize.
   */
  private static final long serialVersionUID = -4010037372438544827L;
  /**
   * 字典列表
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @SaturnColumnRelation(type = SaturnColumnRelation.RelationType.ManyToOne)
  @SaturnColumn(description = "对应字典")
  private DictVo dictEntity;

  /**
   * 字典项内容
   */
  @ApiModelProperty(name = "dictValue", value = "字典值", required = true)
  @SaturnColumn(description = "字典值")
  private String dictValue;

  /**
   * 字典项标题
   */
  @ApiModelProperty(name = "dictKey", value = "字典名称", required = true)
  @SaturnColumn(description = "字典名称")
  private String dictKey;

  /**
   * 字典排序
   */
  @ApiModelProperty(name = "dictSort", value = "字典排序")
  @SaturnColumn(description = "字典排序")
  private Integer dictSort;

  /**
   * 字典禁用状态
   */
  @ApiModelProperty(name = "dictItemStatus", value = "字典明细的启用状态,")
  @SaturnColumn(description = "字典明细的启用状态")
  private Boolean dictItemStatus;

  /**
   * Creation time of the entry. The owning DictVo orders its items by dictSort, not by this field.
   */
  @ApiModelProperty(name = "createTime", value = "创建时间", required = true)
  @SaturnColumn(description = "创建时间")
  private Date createTime;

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
   * Setting dictEntity only assigns the reference; it does not put this item into the dict's
   * dictItems set, and it does not change DictVo.itemNum.
   */
  public DictVo getDictEntity() {
    return dictEntity;
  }

  public void setDictEntity(DictVo dictEntity) {
    this.dictEntity = dictEntity;
  }

  public String getDictValue() {
    return dictValue;
  }

  public void setDictValue(String dictValue) {
    this.dictValue = dictValue;
  }

  /**
   * dictKey is the name that DictItemService.findByKeyAndDictCode matches together with the owning
   * dict's code.
   */
  public String getDictKey() {
    return dictKey;
  }

  public void setDictKey(String dictKey) {
    this.dictKey = dictKey;
  }

  public Integer getDictSort() {
    return dictSort;
  }

  public void setDictSort(Integer dictSort) {
    this.dictSort = dictSort;
  }

  /**
   * A Boolean with three states: true, false, or null when never set. The interface docs for
   * DictService.findDetailsByCodeAndStatus say a null status argument queries all entries.
   */
  public Boolean getDictItemStatus() {
    return dictItemStatus;
  }

  public void setDictItemStatus(Boolean dictItemStatus) {
    this.dictItemStatus = dictItemStatus;
  }

  public Date getCreateTime() {
    return createTime;
  }

  public void setCreateTime(Date createTime) {
    this.createTime = createTime;
  }

}
