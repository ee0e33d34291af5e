/*
 * Maps engine_process_instance_attachment, one row per file attached to a process instance. It
 * holds the owning ProcessInstanceEntity, the stored file name, the relative path, the optional
 * original file name, the uploader's account, the creation time and the project name.
 * ProcessInstanceEntity exposes these rows through its attachments set. That set is mapped by the
 * processInstance field declared here, so this class is where the link is actually saved.
 */
package com.torvevio.platform.titan.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 类功能描述:流程实例附件
 */
@Entity
@ApiModel(value = "ProcessInstanceAttachmentEntity", description = "流程实例附件")
@Table(name = "engine_process_instance_attachment")
@org.hibernate.annotations.Table(appliesTo = "engine_process_instance_attachment", comment = "流程实例附件")
public class ProcessInstanceAttachmentEntity extends UuidEntity {

	/**
	 * Pins the Java serialization version; changing it breaks deserialization of instances
	 * serialized under the old value.
	 */
	private static final long serialVersionUID = -4470218125916398034L;

	/**
	 * 流程实例
	 */
	@ApiModelProperty(name = "processInstance", value = "流程实例")
	@SaturnColumn(description = "流程实例")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "process_instance", nullable = false, columnDefinition = "varchar(255) COMMENT '流程实例'")
	private ProcessInstanceEntity processInstance;

	/**
	 * 文件名
	 */
	@ApiModelProperty(name = "fileName", value = "文件名")
	@SaturnColumn(description = "文件名")
	@Column(name = "file_name", nullable = false, columnDefinition = "varchar(255) COMMENT '文件名'")
	private String fileName;

	/**
	 * 原始文件名
	 */
	@ApiModelProperty(name = "originalFileName", value = "原始文件名")
	@SaturnColumn(description = "原始文件名")
	@Column(name = "original_file_name", columnDefinition = "varchar(255) COMMENT '原始文件名'")
	private String originalFileName;

	/**
	 * 文件相对路径
	 */
	@ApiModelProperty(name = "relativeLocal", value = "文件相对路径")
	@SaturnColumn(description = "文件相对路径")
	@Column(name = "relative_local", nullable = false, columnDefinition = "varchar(255) COMMENT '文件相对路径'")
	private String relativeLocal;

	/**
	 * 上传人账号
	 */
	@ApiModelProperty(name = "createAccount", value = "上传人账号")
	@SaturnColumn(description = "上传人账号")
	@Column(name = "create_account", nullable = false, columnDefinition = "varchar(255) COMMENT '上传人账号'")
	private String createAccount;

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
	 * The instance is mapped LAZY, so this may be an uninitialized proxy that can only be read
	 * while the session that loaded it is open.
	 */
	public ProcessInstanceEntity getProcessInstance() {
		return processInstance;
	}

	/**
	 * Setting this is what persists the link. Adding the attachment only to the instance's
	 * attachments set writes nothing, because that side is mappedBy this field.
	 */
	public void setProcessInstance(ProcessInstanceEntity processInstance) {
		this.processInstance = processInstance;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	/**
	 * original_file_name is the only nullable column in this entity, so null is accepted here;
	 * fileName and relativeLocal must both be set.
	 */
	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public String getRelativeLocal() {
		return relativeLocal;
	}

	/**
	 * The path is stored as given in a not-null varchar(255) column; this class neither checks nor
	 * resolves it.
	 */
	public void setRelativeLocal(String relativeLocal) {
		this.relativeLocal = relativeLocal;
	}

	public String getCreateAccount() {
		return createAccount;
	}

	/**
	 * The uploader's account is stored only as text, with no association to a user entity, and the
	 * column is not null.
	 */
	public void setCreateAccount(String createAccount) {
		this.createAccount = createAccount;
	}

	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * The Date is kept by reference, not copied; the datetime(3) column stores millisecond
	 * precision.
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getProjectName() {
		return projectName;
	}

	/**
	 * The empty-string DDL default only applies to inserts that leave the column out, so a value
	 * is still needed before persisting.
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
}
