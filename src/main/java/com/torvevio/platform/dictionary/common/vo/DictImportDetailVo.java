/*
 * Transfer object holding the outcome of one dictionary import: created, updated, ignored and
 * total counts plus an execution log. Nothing here computes totalCount or checks that the counts
 * add up.
 */
package com.torvevio.platform.dictionary.common.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 字典导入的明细信息
 */
@ApiModel(value = "DictImportDetailVo", description = "字典导入的明细信息")
public class DictImportDetailVo extends UuidVo {

  /**
   * A fixed version id; changing it breaks deserialization of earlier serialized instances.
   */
  private static final long serialVersionUID = -6405727794236390155L;

  /**
   * 新增的条数
   */
  @ApiModelProperty(name = "createCount", value = "新增的条数")
  private Integer createCount;

  /**
   * 更新的条数
   */
  @ApiModelProperty(name = "updateCount", value = "更新的条数")
  private Integer updateCount;

  /**
   * 忽略的条数
   */
  @ApiModelProperty(name = "ignoreCount", value = "忽略的条数")
  private Integer ignoreCount;

  /**
   * 总条数
   */
  @ApiModelProperty(name = "totalCount", value = "总条数")
  private Integer totalCount;

  /**
   * 执行日志
   */
  @ApiModelProperty(name = "executeLog", value = "执行日志")
  private String executeLog;

  /**
   * Counts are Integer, so they stay null until set, and unboxing a null into int throws
   * NullPointerException.
   */
  public Integer getCreateCount() {
    return createCount;
  }

  public void setCreateCount(Integer createCount) {
    this.createCount = createCount;
  }

  public Integer getUpdateCount() {
    return updateCount;
  }

  public void setUpdateCount(Integer updateCount) {
    this.updateCount = updateCount;
  }

  public Integer getIgnoreCount() {
    return ignoreCount;
  }

  public void setIgnoreCount(Integer ignoreCount) {
    this.ignoreCount = ignoreCount;
  }

  /**
   * totalCount is set independently of the other three counts.
   */
  public Integer getTotalCount() {
    return totalCount;
  }

  public void setTotalCount(Integer totalCount) {
    this.totalCount = totalCount;
  }

  /**
   * The log is one free-text string; this class does not cap its length.
   */
  public String getExecuteLog() {
    return executeLog;
  }

  public void setExecuteLog(String executeLog) {
    this.executeLog = executeLog;
  }
}
