/*
 * Holds filter values for paging through dynamic tasks. The controller's findByConditions binds it
 * from request parameters, so any field the request leaves out stays null.
 */
package com.torvevio.nebula.task.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 动态定时任务查询条件dto
 */
@ApiModel(value = "DynamicTaskSchedulerDto", description = "动态定时任务查询条件dto")
public class DynamicTaskSchedulerDto {

  /**
   * The controller's single-task lookup supplies the tenant code in the app code position.
   */
  @ApiModelProperty(name = "appCode", value = "多应用编码")
  private String appCode;

  @ApiModelProperty(name = "applicationName", value = "应用程序名")
  private String applicationName;

  @ApiModelProperty(name = "taskCode", value = "任务唯一编号")
  private String taskCode;

  @ApiModelProperty(name = "taskDesc", value = "任务说明")
  private String taskDesc;

  /**
   * The filters are boxed Integer types, so an unset filter stays null instead of becoming zero.
   */
  @ApiModelProperty(name = "taskType", value = "任务类型：1：一次性任务；2：周期性任务")
  private Integer taskType;

  @ApiModelProperty(name = "invokeType", value = "执行方式：1：groovy脚本；2：基于注解的方法；3：指定bean的方法")
  private Integer invokeType;

  /**
   * Matches the entity's t_status column. The repository's invalid update sets it to 0, and its
   * effective, ready-running, ready-stop and running updates set it to 1.
   */
  @ApiModelProperty(name = "tstatus", value = "任务状态：0：无效；1：有效")
  private Integer tstatus;

  /**
   * Codes follow the entity's working_status column: 0 run requested, 1 stop requested, 2 running,
   * 3 stopped, 4 restart requested.
   */
  @ApiModelProperty(name = "workingStatus", value = "工作状态")
  private Integer workingStatus;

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

  public Integer getTaskType() {
    return taskType;
  }

  public void setTaskType(Integer taskType) {
    this.taskType = taskType;
  }

  public Integer getInvokeType() {
    return invokeType;
  }

  public void setInvokeType(Integer invokeType) {
    this.invokeType = invokeType;
  }

  public Integer getTstatus() {
    return tstatus;
  }

  public void setTstatus(Integer tstatus) {
    this.tstatus = tstatus;
  }

  public Integer getWorkingStatus() {
    return workingStatus;
  }

  public void setWorkingStatus(Integer workingStatus) {
    this.workingStatus = workingStatus;
  }
}
