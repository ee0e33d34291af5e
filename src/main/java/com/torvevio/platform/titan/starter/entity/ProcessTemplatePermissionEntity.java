/*
 * Maps the access rule of a process template in engine_process_template_permission: which kind of
 * principal may use the template, given by a numeric type, plus the value and display name of that
 * principal. Each row points to one template through a lazily loaded one-to-one join on the
 * process_template column. Only getters and setters are present, and nothing here checks that type
 * is one of the documented codes.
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
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * 类功能描述:流程模版权限的定义
 */
@ApiModel(value = "ProcessTemplatePermissionEntity", description = "流程模版权限")
@Entity
@Table(name = "engine_process_template_permission")
@org.hibernate.annotations.Table(appliesTo = "engine_process_template_permission", comment = "流程模版权限")
public class ProcessTemplatePermissionEntity extends UuidEntity {

	private static final long serialVersionUID = 7381975686664477121L;

	/**
	 * 流程模版
	 */
	@ApiModelProperty(name = "processTemplate", value = "流程模版", required = true)
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "process_template", nullable = false, columnDefinition = "varchar(255) COMMENT '流程模版'")
	@SaturnColumn(description = "流程模版")
	private ProcessTemplateEntity processTemplate;

	/**
	 * 权限类型:0=所有人可用1=指定用户2=指定角色3=分组4=指定岗位5=指定组织
	 */
	@ApiModelProperty(name = "type", value = "权限类型:0=所有人可用1=指定用户2=指定角色3=分组4=指定岗位5=指定组织", required = true)
	@Column(name = "type", nullable = false, columnDefinition = "int(11) COMMENT '权限类型:0=所有人可用1=指定用户2=指定角色3=分组4=指定岗位5=指定组织'")
	@SaturnColumn(description = "权限类型:0=所有人可用1=指定用户2=指定角色3=分组4=指定岗位5=指定组织")
	private Integer type;

	/**
	 * 权限值
	 */
	@ApiModelProperty(name = "permissionValue", value = "权限值", required = true)
	@Column(name = "permission_value", length = 128, nullable = false, columnDefinition = "varchar(128) COMMENT '权限值'")
	@SaturnColumn(description = "权限值")
	private String permissionValue;

	/**
	 * 权限名称
	 */
	@ApiModelProperty(name = "permissionName", value = "权限名称", required = true)
	@Column(name = "permission_name", length = 128, nullable = false, columnDefinition = "varchar(128) COMMENT '权限名称'")
	@SaturnColumn(description = "权限名称")
	private String permissionName;

	/**
	 * 创建时间
	 */
	@ApiModelProperty(name = "createTime", value = "创建时间", required = true)
	@Column(name = "create_time", nullable = false, columnDefinition = "datetime(3) COMMENT '创建时间'")
	@SaturnColumn(description = "创建时间")
	private Date createTime;

	/**
	 * 最后修改时间
	 */
	@ApiModelProperty(name = "modifyTime", value = "最后修改时间", required = true)
	@Column(name = "modify_time", nullable = false, columnDefinition = "datetime(3) COMMENT '最后修改时间'")
	@SaturnColumn(description = "最后修改时间")
	private Date modifyTime;
	
	@ApiModelProperty("项目名")
	@SaturnColumn(description = "项目名")
	@Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' COMMENT '项目名'")
	private String projectName;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	/**
	 * Lazily fetched, so the returned object may be a Hibernate proxy that loads on first field
	 * access. That access needs an open persistence session.
	 */
	public ProcessTemplateEntity getProcessTemplate() {
		return processTemplate;
	}

	public void setProcessTemplate(ProcessTemplateEntity processTemplate) {
		this.processTemplate = processTemplate;
	}

	/**
	 * A boxed Integer with no validation; any value, including one outside 0 to 5 or null, is kept
	 * as given until the not-null column is written.
	 */
	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * Capped at 128 characters by the column. Longer strings are not truncated here.
	 */
	public String getPermissionValue() {
		return permissionValue;
	}

	public void setPermissionValue(String permissionValue) {
		this.permissionValue = permissionValue;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	/**
	 * Not updated automatically; callers must set it on each change.
	 */
	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getPermissionName() {
		return permissionName;
	}

	public void setPermissionName(String permissionName) {
		this.permissionName = permissionName;
	}
}
