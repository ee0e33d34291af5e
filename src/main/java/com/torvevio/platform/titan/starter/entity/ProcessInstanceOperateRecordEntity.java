/*
 * Maps engine_process_instance_operate_record, one entry in a process instance's operation
 * history. Each entry records the operation name and an optional description, approval content,
 * state, task ID and template node, along with the operator's account, the creation time and the
 * project name. ProcessInstanceEntity.records is mappedBy the processInstance field here, so
 * setting that field is what places an entry in an instance's history. operator is @Transient and
 * is never stored.
 */
package com.torvevio.platform.titan.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.user.common.vo.UserVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 类功能描述:流程实例操作记录
 */
@Entity
@ApiModel(value = "ProcessInstanceOperateRecordEntity", description = "流程实例操作记录")
@Table(name = "engine_process_instance_operate_record")
@org.hibernate.annotations.Table(appliesTo = "engine_process_instance_operate_record", comment = "流程实例操作记录")
public class ProcessInstanceOperateRecordEntity extends UuidEntity {

	/**
	 * Pins the Java serialization version; changing it breaks deserialization of instances
	 * serialized earlier.
	 */
	private static final long serialVersionUID = 3087126623457398141L;

	/**
	 * 流程实例
	 */
	@ApiModelProperty(name = "processInstance", value = "流程实例")
	@SaturnColumn(description = "流程实例")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "process_instance", nullable = false, columnDefinition = "varchar(255) COMMENT '流程实例'")
	private ProcessInstanceEntity processInstance;

	/**
	 * 模版节点
	 */
	@ApiModelProperty(name = "processTemplateNode", value = "模版节点")
	@SaturnColumn(description = "模版节点")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "process_template_node", columnDefinition = "varchar(255) COMMENT '模版节点'")
	private ProcessTemplateNodeEntity processTemplateNode;

	/**
	 * 任务ID
	 */
	@ApiModelProperty(name = "taskId", value = "任务ID")
	@SaturnColumn(description = "任务ID")
	@Column(name = "task_id", columnDefinition = "varchar(255) COMMENT '任务ID'")
	private String taskId;

	/**
	 * 操作
	 */
	@ApiModelProperty(name = "operation", value = "操作")
	@SaturnColumn(description = "操作")
	@Column(name = "operation", nullable = false, columnDefinition = "varchar(255) COMMENT '操作'")
	private String operation;

	/**
	 * 操作描述
	 */
	@ApiModelProperty(name = "operationDesc", value = "操作描述")
	@SaturnColumn(description = "操作描述")
	@Column(name = "operation_desc", columnDefinition = "varchar(255) COMMENT '操作描述'")
	private String operationDesc;

	/**
	 * 审批意见
	 */
	@ApiModelProperty(name = "content", value = "审批意见")
	@SaturnColumn(description = "审批意见")
	@Column(name = "content", columnDefinition = "longtext COMMENT '审批意见'")
	private String content;

	/**
	 * 状态
	 */
	@ApiModelProperty(name = "state", value = "状态")
	@SaturnColumn(description = "状态")
	@Column(name = "state", columnDefinition = "int(11) COMMENT '状态'")
	private Integer state;

	/**
	 * 操作人账号
	 */
	@ApiModelProperty(name = "operatorAccount", value = "操作人账号")
	@SaturnColumn(description = "操作人账号")
	@Column(name = "operator_account", nullable = false, columnDefinition = "varchar(255) COMMENT '操作人账号'")
	private String operatorAccount;

	/**
	 * 操作人
	 */
	@ApiModelProperty(name = "operator", value = "操作人")
	@SaturnColumn(description = "操作人")
	@Transient
	private UserVo operator;

	/**
	 * 创建时间
	 */
	@ApiModelProperty(name = "createTime", value = "创建时间")
	@SaturnColumn(description = "创建时间")
	@Column(name = "create_time", nullable = false, columnDefinition = "datetime(3) COMMENT '创建时间'")
	private Date createTime;

	/**
	 * 项目名
	 */
	@ApiModelProperty(name = "projectName", value = "项目名")
	@SaturnColumn(description = "项目名")
	@Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' COMMENT '项目名'")
	private String projectName;

	/**
	 * processInstance is mapped LAZY, so this may return a proxy that is only readable while the
	 * loading session is open.
	 */
	public ProcessInstanceEntity getProcessInstance() {
		return processInstance;
	}

	/**
	 * This side owns the not-null process_instance foreign key, and the instance's records set
	 * reads from it; a record only appears there after it is saved with this field set and the set
	 * is reloaded.
	 */
	public void setProcessInstance(ProcessInstanceEntity processInstance) {
		this.processInstance = processInstance;
	}

	public ProcessTemplateNodeEntity getProcessTemplateNode() {
		return processTemplateNode;
	}

	/**
	 * process_template_node is nullable, so a record may be stored without a node; when a node is
	 * set, it is loaded lazily.
	 */
	public void setProcessTemplateNode(ProcessTemplateNodeEntity processTemplateNode) {
		this.processTemplateNode = processTemplateNode;
	}

	public String getTaskId() {
		return taskId;
	}

	/**
	 * task_id is nullable, unlike the not-null task ID on check record items.
	 */
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getOperation() {
		return operation;
	}

	/**
	 * operation is a not-null column, while operationDesc is nullable, so only the operation has
	 * to be set before insert.
	 */
	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getOperationDesc() {
		return operationDesc;
	}

	public void setOperationDesc(String operationDesc) {
		this.operationDesc = operationDesc;
	}

	public String getContent() {
		return content;
	}

	/**
	 * content is longtext, so approval comments are not bounded by the 255 characters that limit
	 * the varchar columns.
	 */
	public void setContent(String content) {
		this.content = content;
	}

	public Integer getState() {
		return state;
	}

	/**
	 * state is nullable here, unlike the not-null state on check record items, so a record may be
	 * saved without one.
	 */
	public void setState(Integer state) {
		this.state = state;
	}

	public String getOperatorAccount() {
		return operatorAccount;
	}

	/**
	 * operator_account is not null and is the only persisted trace of the operator.
	 */
	public void setOperatorAccount(String operatorAccount) {
		this.operatorAccount = operatorAccount;
	}

	public UserVo getOperator() {
		return operator;
	}

	public void setOperator(UserVo operator) {
		this.operator = operator;
	}

	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * create_time is not null; the Date is stored by reference with millisecond precision in
	 * datetime(3).
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getProjectName() {
		return projectName;
	}

	/**
	 * The empty-string DDL default only applies to inserts that leave the column out, so this
	 * field still needs a non-null value before persisting.
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
}
