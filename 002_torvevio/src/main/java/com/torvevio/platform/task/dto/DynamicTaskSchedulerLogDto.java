package com.torvevio.platform.task.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 动态定时任务执行日志查询条件dto
 */
@ApiModel(value = "DynamicTaskSchedulerLogDto", description = "动态定时任务执行日志查询条件dto")
public class DynamicTaskSchedulerLogDto {

	@ApiModelProperty(name = "appCode", value = "多应用编码")
	private String appCode;

	@ApiModelProperty(name = "applicationName", value = "应用程序名")
	private String applicationName;

	@ApiModelProperty(name = "dynamicTaskId", value = "任务技术编号")
	private String dynamicTaskId;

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

	public String getDynamicTaskId() {
		return dynamicTaskId;
	}

	public void setDynamicTaskId(String dynamicTaskId) {
		this.dynamicTaskId = dynamicTaskId;
	}
}
