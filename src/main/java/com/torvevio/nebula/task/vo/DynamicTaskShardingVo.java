/*
 * Holds the code of one execution shard for a scheduled task as a single string, with plain get
 * and set access.
 */
package com.torvevio.nebula.task.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Only shardingCode is declared here; all other fields are inherited from UuidVo.
 */
@ApiModel(value = "DynamicTaskShardingVo", description = "定时任务分片执行信息Vo")
public class DynamicTaskShardingVo extends UuidVo {

  private static final long serialVersionUID = -8444782370703390284L;

  /**
   * No check is made on this code, so null or empty values pass through unchanged.
   */
  @ApiModelProperty("执行分片的编码")
  private String shardingCode;

  public String getShardingCode() {
    return shardingCode;
  }

  public void setShardingCode(String shardingCode) {
    this.shardingCode = shardingCode;
  }
}
