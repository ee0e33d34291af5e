/*
 * Holds filter values for searching dynamic task execution logs stored as DynamicTaskSchedulerLog
 * documents, with plain getters and setters and no checks.
 */
package com.torvevio.nebula.task.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * 动态定时任务执行日志查询条件dto
 */
@ApiModel(value = "DynamicTaskSchedulerLogDto", description = "动态定时任务执行日志查询条件dto")
public class DynamicTaskSchedulerLogDto {

  @ApiModelProperty(name = "appCode", value = "多应用编码")
  private String appCode;

  @ApiModelProperty(name = "applicationName", value = "应用程序名")
  private String applicationName;

  /**
   * Corresponds to the log document's dynamicTaskId, which is a separate field from its taskCode.
   * The log maps that field as a Keyword, so only the whole id matches.
   */
  @ApiModelProperty(name = "taskId", value = "任务技术编号（对应日志的dynamicTaskId）")
  private String taskId;

  /**
   * This is a start point only; the filter has no matching end-time field.
   */
  @ApiModelProperty(name = "logtime", value = "日志时间起点")
  private Date logtime;

  @ApiModelProperty(name = "error", value = "错误信息关键字")
  private String error;

  public String getAppCode() {
    return appCode;
  }

  public void setAppCode(String appCode) {
    this.appCode = appCode;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  public String getTaskId() {
    return taskId;
  }

  public void setTaskId(String taskId) {
    this.taskId = taskId;
  }

  public Date getLogtime() {
    return logtime;
  }

  public void setLogtime(Date logtime) {
    this.logtime = logtime;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }
}
