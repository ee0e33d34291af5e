/*
 * Maps one row of engine_dynamic_operator as a JPA entity, with tenant data inherited from
 * TenantEntity. The unique index over application_name, app_code and task_code allows only one
 * operator row for each such triple, so the database rejects a second row for the same task.
 * Fields are plain strings read and written through getters and setters with no checks of their
 * own. Only the column definitions enforce non-null values and length limits.
 */
package com.torvevio.nebula.task.local.entity;

import com.torvevio.platform.common.entity.TenantEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * Stores the one operator whose account and roles are attached to a dynamic task within an
 * application and app code.
 */
@ApiModel(value = "DynamicTaskOperatorEntity", description = "动态任务操作者的数据层模型（详细使用方式参见DynamicTaskOperatorConverter接口）")
@Entity
@Table(name = "engine_dynamic_operator", indexes = { @Index(columnList = "application_name,app_code,task_code", unique = true) })
public class DynamicTaskOperatorEntity extends TenantEntity {
	// Kept fixed so that serialized instances stay compatible when the field list changes.
	private static final long serialVersionUID = 2987031493924597430L;

	/**
	 * 任务唯一编号（只能由英文、数字、下杠构成）
	 */
	@Column(name = "task_code", length = 255, nullable = false, columnDefinition = "varchar(255) COMMENT '任务唯一编号（只能由英文、数字、下杠构成）'")
	private String taskCode;

	/**
	 * 多应用编码
	 */
	@Column(name = "app_code", nullable = false, columnDefinition = "varchar(255) COMMENT '多应用编码（在一个数据库中，有多个不同的appCode的情况不多，但还是需要支持）'")
	private String appCode;

	/**
	 * 应用程序名称
	 */
	@Column(name = "application_name", nullable = true, columnDefinition = "varchar(255) COMMENT '应用程序名'")
	private String applicationName = "default";

	/**
	 * 操作者账号信息
	 */
	@ApiModelProperty("操作者账号信息（需要保证在特定租户下，账号信息是唯一的）")
	@Column(name = "account", length = 255, nullable = false, columnDefinition = "varchar(255) COMMENT '操作者账号信息（需要保证在特定租户下，账号信息是唯一的）'")
	private String account;

	/**
	 * 操作者的角色信息
	 */
	@ApiModelProperty("操作者的角色信息（必须携带）")
	@Column(name = "roles", length = 512, nullable = false, columnDefinition = "varchar(512) COMMENT '操作者的角色信息（必须携带）'")
	private String roles;

	public String getTaskCode() {
		return taskCode;
	}

	public void setTaskCode(String taskCode) {
		this.taskCode = taskCode;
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

	// The field starts as "default", but this setter replaces it with any value, including null,
	// which the nullable column accepts.
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getRoles() {
		return roles;
	}

	// Roles are kept as one string of at most 512 characters and must be non-null before a flush,
	// because the column is not nullable.
	public void setRoles(String roles) {
		this.roles = roles;
	}

}
