/*
 * A JPA entity stored in engine_process_carbon_copy, taking its id from UuidEntity. It holds lazy
 * many-to-one links to a process instance and to a receiving assignment; both are NOT NULL, so
 * each must be set before the entity is persisted. The sender is kept only as senderAccount. The
 * sender field is transient and is null after loading until code fills it. The read state and
 * readTime are separate columns, and nothing here keeps them consistent.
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
 * 类功能描述:流程抄送记录
 */
@Entity
@ApiModel(value = "ProcessCarbonCopyEntity", description = "流程抄送记录")
@Table(name = "engine_process_carbon_copy")
@org.hibernate.annotations.Table(appliesTo = "engine_process_carbon_copy", comment = "流程抄送记录")
public class ProcessCarbonCopyEntity extends UuidEntity {

	/**
	 * The fixed value stops Java serialization from deriving an id from the class shape.
	 */
	private static final long serialVersionUID = 2236489007163554201L;

	/**
	 * 流程实例
	 */
	@ApiModelProperty(name = "processInstance", value = "流程实例")
	@SaturnColumn(description = "流程实例")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "process_instance", nullable = false, columnDefinition = "varchar(255) COMMENT '流程实例'")
	private ProcessInstanceEntity processInstance;

	/**
	 * 抄送时的任务ID
	 */
	@ApiModelProperty(name = "taskId", value = "抄送时的任务ID")
	@SaturnColumn(description = "抄送时的任务ID")
	@Column(name = "task_id", columnDefinition = "varchar(255) COMMENT '抄送时的任务ID'")
	private String taskId;

	/**
	 * 抄送人账号
	 */
	@ApiModelProperty(name = "senderAccount", value = "抄送人账号")
	@SaturnColumn(description = "抄送人账号")
	@Column(name = "sender_account", nullable = false, columnDefinition = "varchar(255) COMMENT '抄送人账号'")
	private String senderAccount;

	/**
	 * 抄送人
	 */
	@ApiModelProperty(name = "sender", value = "抄送人")
	@SaturnColumn(description = "抄送人")
	@Transient
	private UserVo sender;

	/**
	 * 接收人
	 */
	@ApiModelProperty(name = "receiveAssignment", value = "接收人")
	@SaturnColumn(description = "接收人")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "receive_assignment", nullable = false, columnDefinition = "varchar(255) COMMENT '接收人'")
	private ProcessAssignmentEntity receiveAssignment;

	/**
	 * 状态:0=未读1=已读
	 */
	@ApiModelProperty(name = "state", value = "状态:0=未读1=已读")
	@SaturnColumn(description = "状态:0=未读1=已读")
	@Column(name = "state", nullable = false, columnDefinition = "int(11) COMMENT '状态:0=未读1=已读'")
	private Integer state;

	/**
	 * 阅读时间
	 */
	@ApiModelProperty(name = "readTime", value = "阅读时间")
	@SaturnColumn(description = "阅读时间")
	@Column(name = "read_time", columnDefinition = "datetime(3) COMMENT '阅读时间'")
	private Date readTime;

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
	 * Because the link is fetched lazily, this can return an uninitialized Hibernate proxy, and
	 * reading its fields after the session closes throws LazyInitializationException.
	 */
	public ProcessInstanceEntity getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstanceEntity processInstance) {
		this.processInstance = processInstance;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getSenderAccount() {
		return senderAccount;
	}

	public void setSenderAccount(String senderAccount) {
		this.senderAccount = senderAccount;
	}

	/**
	 * Returns null after a load unless code has set it, because the value is never written to the
	 * table.
	 */
	public UserVo getSender() {
		return sender;
	}

	public void setSender(UserVo sender) {
		this.sender = sender;
	}

	public ProcessAssignmentEntity getReceiveAssignment() {
		return receiveAssignment;
	}

	/**
	 * The receive_assignment column is NOT NULL, so passing null makes the insert fail.
	 */
	public void setReceiveAssignment(ProcessAssignmentEntity receiveAssignment) {
		this.receiveAssignment = receiveAssignment;
	}

	public Integer getState() {
		return state;
	}

	/**
	 * Setting the read state does not touch readTime, so callers must update both themselves.
	 */
	public void setState(Integer state) {
		this.state = state;
	}

	public Date getReadTime() {
		return readTime;
	}

	/**
	 * read_time is nullable, so unread records can leave it null.
	 */
	public void setReadTime(Date readTime) {
		this.readTime = readTime;
	}

	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * create_time is NOT NULL and this class assigns no default value, so it must be set before
	 * saving.
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getProjectName() {
		return projectName;
	}

	/**
	 * The SQL default '' applies only when an INSERT leaves the column out, but Hibernate's normal
	 * INSERT lists every mapped column, so a null value still breaks NOT NULL.
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
}
