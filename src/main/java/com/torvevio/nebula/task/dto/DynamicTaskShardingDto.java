/*
 * Request object that names one scheduled task for a sharded run by its task code, together with
 * the application name and app code that scope it; a plain mutable bean whose fields all start
 * null.
 */
package com.torvevio.nebula.task.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "DynamicTaskShardingDto", description = "定时任务分片执行请求dto")
public class DynamicTaskShardingDto {

  /**
   * The allowed characters in the description (letters, digits, underscore) are documentation
   * only; nothing in this class checks them.
   */
  @ApiModelProperty("任务唯一编号（只能由英文、数字、下杠构成）")
  private String taskCode;

  @ApiModelProperty("应用程序名")
  private String applicationName;

  /**
   * Carries the app code alongside applicationName, so several app codes can share one database.
   */
  @ApiModelProperty("多应用编码（在一个数据库中，有多个不同的appCode的情况不多，但还是需要支持）")
  private String appCode;

  public String getTaskCode() {
    return taskCode;
  }

  public void setTaskCode(String taskCode) {
    this.taskCode = taskCode;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public void setApplicationName(String applicationName) {
    this.applicationName = applicationName;
  }

  public String getAppCode() {
    return appCode;
  }

  public void setAppCode(String appCode) {
    this.appCode = appCode;
  }
}
