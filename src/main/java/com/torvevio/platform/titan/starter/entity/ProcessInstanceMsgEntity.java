/*
 * Maps engine_process_instance_msg, a message left on a process instance. It stores longtext
 * content, an optional action name, the author's account, the creation time and the project name.
 * createUser is @Transient, so only the account string survives a reload. The instance link is a
 * lazy, not-null many-to-one owned by this entity.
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
 * 类功能描述:流程实例留言
 */
@Entity
@ApiModel(value = "ProcessInstanceMsgEntity", description = "流程实例留言")
@Table(name = "engine_process_instance_msg")
@org.hibernate.annotations.Table(appliesTo = "engine_process_instance_msg", comment = "流程实例留言")
public class ProcessInstanceMsgEntity extends UuidEntity {

	/**
	 * Pins the Java serialization version; changing it breaks deserialization of instances
	 * serialized earlier.
	 */
	private static final long serialVersionUID = 7714361508721539840L;

	/**
	 * 流程实例
	 */
	@ApiModelProperty(name = "processInstance", value = "流程实例")
	@SaturnColumn(description = "流程实例")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "process_instance", nullable = false, columnDefinition = "varchar(255) COMMENT '流程实例'")
	private ProcessInstanceEntity processInstance;

	/**
	 * 留言内容
	 */
	@ApiModelProperty(name = "msg", value = "留言内容")
	@SaturnColumn(description = "留言内容")
	@Column(name = "msg", nullable = false, columnDefinition = "longtext COMMENT '留言内容'")
	private String msg;

	/**
	 * 留言时的操作
	 */
	@ApiModelProperty(name = "action", value = "留言时的操作")
	@SaturnColumn(description = "留言时的操作")
	@Column(name = "action", columnDefinition = "varchar(255) COMMENT '留言时的操作'")
	private String action;

	/**
	 * 留言人账号
	 */
	@ApiModelProperty(name = "createAccount", value = "留言人账号")
	@SaturnColumn(description = "留言人账号")
	@Column(name = "create_account", nullable = false, columnDefinition = "varchar(255) COMMENT '留言人账号'")
	private String createAccount;

	/**
	 * 留言人
	 */
	@ApiModelProperty(name = "createUser", value = "留言人")
	@SaturnColumn(description = "留言人")
	@Transient
	private UserVo createUser;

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

	public ProcessInstanceEntity getProcessInstance() {
		return processInstance;
	}

	/**
	 * This entity owns the not-null process_instance foreign key, so a message cannot be inserted
	 * until this is set.
	 */
	public void setProcessInstance(ProcessInstanceEntity processInstance) {
		this.processInstance = processInstance;
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * The msg column is longtext and not null, so long text is accepted but null fails on insert.
	 */
	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getAction() {
		return action;
	}

	/**
	 * action is nullable, so a message need not be tied to an operation.
	 */
	public void setAction(String action) {
		this.action = action;
	}

	public String getCreateAccount() {
		return createAccount;
	}

	public void setCreateAccount(String createAccount) {
		this.createAccount = createAccount;
	}

	public UserVo getCreateUser() {
		return createUser;
	}

	public void setCreateUser(UserVo createUser) {
		this.createUser = createUser;
	}

	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * The Date is kept by reference, not copied; the datetime(3) column stores milliseconds.
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getProjectName() {
		return projectName;
	}

	/**
	 * The empty-string DDL default only applies to inserts that leave the column out, so a value
	 * is still needed before saving.
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
}
