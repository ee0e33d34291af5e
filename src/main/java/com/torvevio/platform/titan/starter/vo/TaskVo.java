/*
 * Data object for one pending task in a to-do list. It combines task fields, the process and
 * instance the task belongs to, the form's number and title, the applicant and the task's template
 * node. It holds no logic; each getter returns what its setter stored, or null until set.
 */
package com.torvevio.platform.titan.starter.vo;

import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeEntity;

import java.util.Date;

/**
 * 待办任务信息（由ACT_RU_TASK及流程实例、流程模版查询得出）
 */
public class TaskVo {

	/**
	 * 任务ID
	 */
	private String taskId;

	/**
	 * 任务定义key
	 */
	private String taskDefinitionKey;

	/**
	 * 任务名称
	 */
	private String taskName;

	/**
	 * 流程key
	 */
	private String processKey;

	/**
	 * 流程名称
	 */
	private String processName;

	/**
	 * 流程实例ID
	 */
	private String processInstanceId;

	/**
	 * 表单编号
	 */
	private String formNo;

	/**
	 * 表单标题
	 */
	private String formTitle;

	/**
	 * 流程状态
	 */
	private Integer processState;

	/**
	 * 申请人账号
	 */
	private String applicantAccount;

	/**
	 * 申请人名称
	 */
	private String applicantUserName;

	/**
	 * 流程实例创建时间
	 */
	private Date createTime;

	/**
	 * 任务对应的流程模版节点
	 */
	private ProcessTemplateNodeEntity node;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskDefinitionKey() {
		return taskDefinitionKey;
	}

	public void setTaskDefinitionKey(String taskDefinitionKey) {
		this.taskDefinitionKey = taskDefinitionKey;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getProcessKey() {
		return processKey;
	}

	public void setProcessKey(String processKey) {
		this.processKey = processKey;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public String getFormNo() {
		return formNo;
	}

	public void setFormNo(String formNo) {
		this.formNo = formNo;
	}

	public String getFormTitle() {
		return formTitle;
	}

	public void setFormTitle(String formTitle) {
		this.formTitle = formTitle;
	}

	public Integer getProcessState() {
		return processState;
	}

	/**
	 * processState is an Integer code whose values are not interpreted here.
	 */
	public void setProcessState(Integer processState) {
		this.processState = processState;
	}

	public String getApplicantAccount() {
		return applicantAccount;
	}

	public void setApplicantAccount(String applicantAccount) {
		this.applicantAccount = applicantAccount;
	}

	public String getApplicantUserName() {
		return applicantUserName;
	}

	/**
	 * Applicant account and name are separate fields. The name must be set on its own and is not
	 * derived from the account.
	 */
	public void setApplicantUserName(String applicantUserName) {
		this.applicantUserName = applicantUserName;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public ProcessTemplateNodeEntity getNode() {
		return node;
	}

	/**
	 * The node is kept by reference, so changes to the template node entity show through this
	 * object.
	 */
	public void setNode(ProcessTemplateNodeEntity node) {
		this.node = node;
	}
}
