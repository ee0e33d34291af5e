/*
 * Mutable holder, with no logic or checks, for the inputs of one task operation. Each getter
 * returns exactly what its setter stored, or null until it is set.
 */
package com.torvevio.platform.titan.starter.service.invoke.model;

import com.torvevio.platform.core.service.invoke.InvokeParams;

import java.util.Map;

/**
 * 流程任务操作的入参模型（handleTaskByInvoke及各请求处理器使用）
 */
public class ProcessInputParamsModel {

	/**
	 * 任务ID
	 */
	private String taskId;

	/**
	 * 流程实例ID
	 */
	private String processInstanceId;

	/**
	 * 取回时的任务活动ID
	 */
	private String activityId;

	/**
	 * 回退时的目标活动ID
	 */
	private String targetActivitiId;

	/**
	 * 操作按钮编码（TaskOperateBtn）
	 */
	private String btn;

	/**
	 * 审批意见
	 */
	private String content;

	/**
	 * 流程变量
	 */
	private Map<String, Object> variables;

	/**
	 * 表单提交的调用参数
	 */
	private InvokeParams invokeParams;

	/**
	 * 静态表单保存时调用的服务方法名
	 */
	private String formServiceName;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	/**
	 * The property is spelled targetActivitiId in the field, getter and setter. Anything that maps
	 * it by JavaBean property name must use this spelling.
	 */
	public String getTargetActivitiId() {
		return targetActivitiId;
	}

	public void setTargetActivitiId(String targetActivitiId) {
		this.targetActivitiId = targetActivitiId;
	}

	public String getBtn() {
		return btn;
	}

	public void setBtn(String btn) {
		this.btn = btn;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	/**
	 * The map is stored as given, not copied, so later changes by the caller show through
	 * getVariables.
	 */
	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}

	public InvokeParams getInvokeParams() {
		return invokeParams;
	}

	/**
	 * invokeParams is also kept by reference.
	 */
	public void setInvokeParams(InvokeParams invokeParams) {
		this.invokeParams = invokeParams;
	}

	public String getFormServiceName() {
		return formServiceName;
	}

	public void setFormServiceName(String formServiceName) {
		this.formServiceName = formServiceName;
	}
}
