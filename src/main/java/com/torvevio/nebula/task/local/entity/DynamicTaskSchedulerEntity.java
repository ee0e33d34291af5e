/*
 * Maps one dynamic task row: how the task is invoked, when it runs, whether it is enabled, what
 * its worker is doing, and who created and last changed it. The tstatus and workingStatus pair
 * drives the lifecycle. The repository's native updates rewrite the two in fixed combinations, and
 * its queries filter on them together with application name and app code. Timing comes from either
 * a cron expression or a single execution point, and executeNow flags a one-time immediate run.
 * Parameters live in DynamicTaskParamEntity rows that point back to this task.
 */
package com.torvevio.nebula.task.local.entity;

import com.torvevio.platform.common.entity.UuidEntity;

import io.swagger.annotations.ApiModel;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Index;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A dynamic task (cron, one-off or run-now) of one application and app code. The native updates of
 * DynamicTaskSchedulerRepository name the columns t_status, working_status, execute_now, task_code,
 * app_code and application_name. Entity and table name differ from core's scheduler entity
 * (engine_dynamic_task), which runs beside this one in the same program.
 */
@ApiModel(value = "DynamicTaskSchedulerEntity", description = "动态定时任务信息")
@Entity(name = "NebulaDynamicTaskSchedulerEntity")
@Table(name = "engine_nebula_dynamic_task", indexes = {@Index(columnList = "application_name,app_code,task_code", unique = true)})
public class DynamicTaskSchedulerEntity extends UuidEntity {
	private static final long serialVersionUID = -2463598101347206329L;

	// Unique only together with application_name and app_code, per the table index, so the same
	// code may repeat across applications or app codes.
	@Column(name = "task_code", length = 255, nullable = false, columnDefinition = "varchar(255) COMMENT '任务唯一编号'")
	private String taskCode;

	@Column(name = "task_desc", length = 256, nullable = false, columnDefinition = "varchar(256) COMMENT '任务说明'")
	private String taskDesc;

	// Type 1 (one-off) uses executePoint and type 2 (periodic) uses executeExpression. Both of
	// those columns are nullable, since each applies to only one type.
	@Column(name = "task_type", nullable = false, columnDefinition = "int(11) COMMENT '任务类型：1：一次性任务；2：周期性任务'")
	private Integer taskType;

	@Column(name = "invoke_type", nullable = false, columnDefinition = "int(11) COMMENT '执行方式：1：groovy脚本；2：基于注解的方法；3：指定bean的方法'")
	private Integer invokeType;

	// Set for invoke type 1 (groovy). Invoke type 3 uses the bean name and method columns instead,
	// so all three columns are nullable.
	@Column(name = "script_name", nullable = true, columnDefinition = "varchar(255) COMMENT 'groovy脚本名'")
	private String scriptName;

	@Column(name = "invoke_bean_name", nullable = true, columnDefinition = "varchar(255) COMMENT '执行的bean名'")
	private String invokeBeanName;

	@Column(name = "invoke_method", nullable = true, columnDefinition = "varchar(255) COMMENT '执行的方法名'")
	private String invokeMethod;

	@Column(name = "execute_expression", length = 128, nullable = true, columnDefinition = "varchar(128) COMMENT '周期性任务的cron表达式'")
	private String executeExpression;

	@Column(name = "expression_desc", length = 256, nullable = true, columnDefinition = "varchar(256) COMMENT 'cron表达式说明'")
	private String expressionDesc;

	@Column(name = "execute_point", nullable = true, columnDefinition = "datetime COMMENT '一次性任务的执行时间点'")
	private Date executePoint;

	// Tasks with this field left null are never returned by
	// findByValidityTimeAndApplicationNameAndAppCode, because an SQL comparison with null is never
	// true.
	@Column(name = "validity_time", nullable = true, columnDefinition = "datetime COMMENT '任务有效期截止时间'")
	private Date validityTime;

	// The repository writes it as 0 only in the invalid update, which also forces working_status
	// to 3. The restart, stopped and execute-now updates leave it unchanged.
	@Column(name = "t_status", nullable = false, columnDefinition = "int(11) COMMENT '任务状态：0：无效；1：有效'")
	private Integer tstatus;

	// Written by named repository updates: ReadyRunning sets 0, ReadyStop sets 1, Running sets 2,
	// Stoped, Invalid and Effective set 3, and Restart sets 4.
	@Column(name = "working_status", nullable = false, columnDefinition = "int(11) COMMENT '工作状态：0：要求运行；1：要求停止；2：运行中；3：已停止；4：要求重启'")
	private Integer workingStatus;

	// Both null and false are skipped by findRightNowByApplicationNameAndAppCode, which matches
	// true only. updateRightNow sets it to 1 and updateNonRightNow sets it to 0.
	@Column(name = "execute_now", nullable = true, columnDefinition = "bit(1) COMMENT '是否立即执行'")
	private Boolean executeNow;

	@Column(name = "generate_type", nullable = true, columnDefinition = "int(11) COMMENT '生成方式：1：基于注解扫描生成；2：手动创建'")
	private Integer generateType;

	// Every repository query and update filters on this column together with application_name.
	// Both must be set before save, or the row cannot be found again.
	@Column(name = "app_code", nullable = false, columnDefinition = "varchar(255) COMMENT '多应用编码'")
	private String appCode;

	@Column(name = "application_name", nullable = false, columnDefinition = "varchar(255) COMMENT '应用程序名'")
	private String applicationName;

	// Declared with nullable=false, as are create_time and modify_time, whereas the name columns
	// and modify_account accept null.
	@Column(name = "create_account", nullable = false, columnDefinition = "varchar(255) COMMENT '创建人账号'")
	private String createAccount;

	@Column(name = "create_name", nullable = true, columnDefinition = "varchar(255) COMMENT '创建人姓名'")
	private String createName;

	@Column(name = "create_time", nullable = false, columnDefinition = "datetime COMMENT '创建时间'")
	private Date createTime;

	@Column(name = "modify_account", nullable = true, columnDefinition = "varchar(255) COMMENT '最后修改人账号'")
	private String modifyAccount;

	@Column(name = "modify_name", nullable = true, columnDefinition = "varchar(255) COMMENT '最后修改人姓名'")
	private String modifyName;

	// Declared non-nullable even though modify_account and modify_name are nullable, so a new row
	// needs a modify time from the start.
	@Column(name = "modify_time", nullable = false, columnDefinition = "datetime COMMENT '最后修改时间'")
	private Date modifyTime;

	// Owned by the dynamicTask field of DynamicTaskParamEntity, so the foreign key is written from
	// that side. There is no cascade, so saving this task does not save its params.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "dynamicTask")
	private List<DynamicTaskParamEntity> params;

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

	public String getScriptName() {
		return scriptName;
	}

	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	public String getInvokeBeanName() {
		return invokeBeanName;
	}

	public void setInvokeBeanName(String invokeBeanName) {
		this.invokeBeanName = invokeBeanName;
	}

	public String getInvokeMethod() {
		return invokeMethod;
	}

	public void setInvokeMethod(String invokeMethod) {
		this.invokeMethod = invokeMethod;
	}

	public String getExecuteExpression() {
		return executeExpression;
	}

	public void setExecuteExpression(String executeExpression) {
		this.executeExpression = executeExpression;
	}

	public String getExpressionDesc() {
		return expressionDesc;
	}

	public void setExpressionDesc(String expressionDesc) {
		this.expressionDesc = expressionDesc;
	}

	public Date getExecutePoint() {
		return executePoint;
	}

	public void setExecutePoint(Date executePoint) {
		this.executePoint = executePoint;
	}

	public Date getValidityTime() {
		return validityTime;
	}

	public void setValidityTime(Date validityTime) {
		this.validityTime = validityTime;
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

	public Boolean getExecuteNow() {
		return executeNow;
	}

	public void setExecuteNow(Boolean executeNow) {
		this.executeNow = executeNow;
	}

	public Integer getGenerateType() {
		return generateType;
	}

	public void setGenerateType(Integer generateType) {
		this.generateType = generateType;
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

	public String getCreateAccount() {
		return createAccount;
	}

	public void setCreateAccount(String createAccount) {
		this.createAccount = createAccount;
	}

	public String getCreateName() {
		return createName;
	}

	public void setCreateName(String createName) {
		this.createName = createName;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getModifyAccount() {
		return modifyAccount;
	}

	public void setModifyAccount(String modifyAccount) {
		this.modifyAccount = modifyAccount;
	}

	public String getModifyName() {
		return modifyName;
	}

	public void setModifyName(String modifyName) {
		this.modifyName = modifyName;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	// Lazily loaded, so the parameters are fetched only when this list is first accessed inside a
	// persistence context.
	public List<DynamicTaskParamEntity> getParams() {
		return params;
	}

	public void setParams(List<DynamicTaskParamEntity> params) {
		this.params = params;
	}
}
