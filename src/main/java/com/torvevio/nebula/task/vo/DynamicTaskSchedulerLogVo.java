/*
 * Carries one run of a dynamic scheduled task to clients and into the Swagger docs. It records
 * which task and application the run belongs to, when the run started and ended, its outcome, and
 * any error text. It holds no logic: the fields are reached only through plain getters and
 * setters, and the uuid comes from UuidVo.
 */
package com.torvevio.nebula.task.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * 动态定时任务执行日志
 */
@ApiModel(value = "DynamicTaskSchedulerLogVo", description = "动态定时任务执行日志")
public class DynamicTaskSchedulerLogVo extends UuidVo {

  /**
   * Fixed serialization version for serialized copies of this log record.
   */
  private static final long serialVersionUID = 3470615128712408815L;

  /**
   * dynamicTaskId is the task's technical key and taskCode is its business code, so a run can be
   * traced back to its task through either one.
   */
  @ApiModelProperty(name = "dynamicTaskId", value = "执行涉及的具体任务技术编号")
  private String dynamicTaskId;

  @ApiModelProperty(name = "taskCode", value = "执行涉及的具体任务业务编号")
  private String taskCode;

  /**
   * taskDesc, appCode and applicationName are copied per run, so a log row can be read without
   * loading its task.
   */
  @ApiModelProperty(name = "taskDesc", value = "任务说明")
  private String taskDesc;

  @ApiModelProperty(name = "appCode", value = "多应用编码")
  private String appCode;

  @ApiModelProperty(name = "applicationName", value = "应用程序名")
  private String applicationName;

  @ApiModelProperty(name = "startTime", value = "执行开始时间")
  private Date startTime;

  /**
   * endTime may still be null while the run is in progress.
   */
  @ApiModelProperty(name = "endTime", value = "执行结束时间")
  private Date endTime;

  /**
   * success and state both describe the outcome, but only state has a value for a run still in
   * progress; success is boxed, so it can also be null.
   */
  @ApiModelProperty(name = "success", value = "执行是否成功")
  private Boolean success;

  /**
   * The state codes are strings ("10" running, "20" succeeded, "30" failed), so they must be
   * compared as text, not as numbers.
   */
  @ApiModelProperty(name = "state", value = "执行状态：10：执行中；20：执行成功；30：执行失败")
  private String state;

  /**
   * errorSummary holds the short form and errorContents the full log; either may be null.
   */
  @ApiModelProperty(name = "errorSummary", value = "可能的错误摘要")
  private String errorSummary;

  @ApiModelProperty(name = "errorContents", value = "可能的错误日志")
  private String errorContents;

  public String getDynamicTaskId() {
    return dynamicTaskId;
  }

  public void setDynamicTaskId(String dynamicTaskId) {
    this.dynamicTaskId = dynamicTaskId;
  }

  public String getTaskCode() {
    return taskCode;
  }

  public void setTaskCode(String taskCode) {
    this.taskCode = taskCode;
  }

  public String getTaskDesc() {
    return taskDesc;
  }

  public void setTaskDesc(String taskDesc) {
    this.taskDesc = taskDesc;
  }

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

  public Date getStartTime() {
    return startTime;
  }

  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  public Boolean getSuccess() {
    return success;
  }

  public void setSuccess(Boolean success) {
    this.success = success;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public String getErrorSummary() {
    return errorSummary;
  }

  public void setErrorSummary(String errorSummary) {
    this.errorSummary = errorSummary;
  }

  public String getErrorContents() {
    return errorContents;
  }

  public void setErrorContents(String errorContents) {
    this.errorContents = errorContents;
  }
}
