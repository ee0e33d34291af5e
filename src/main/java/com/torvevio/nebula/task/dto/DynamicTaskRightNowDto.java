/*
 * Request body for running one dynamic task once right now: the task code selects the task, and
 * the parameter list applies only to that single run.
 */
package com.torvevio.nebula.task.dto;

import com.torvevio.nebula.task.vo.DynamicTaskParamVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * 动态定时任务立即执行（一次）请求dto
 */
@ApiModel(value = "DynamicTaskRightNowDto", description = "动态定时任务立即执行（一次）请求dto")
public class DynamicTaskRightNowDto {

  @ApiModelProperty(name = "taskCode", value = "任务唯一编号")
  private String taskCode;

  /**
   * Nothing in this class checks the list, so both null and empty pass through unchanged.
   */
  @ApiModelProperty(name = "params", value = "本次执行使用的临时参数")
  private List<DynamicTaskParamVo> params;

  public String getTaskCode() {
    return taskCode;
  }

  public void setTaskCode(String taskCode) {
    this.taskCode = taskCode;
  }

  public List<DynamicTaskParamVo> getParams() {
    return params;
  }

  public void setParams(List<DynamicTaskParamVo> params) {
    this.params = params;
  }
}
