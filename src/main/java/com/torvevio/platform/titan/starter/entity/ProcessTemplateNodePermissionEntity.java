/*
 * Maps one row of engine_process_template_node_permission: a named operation, identified by a code
 * unique across the table, with the buttons it enables stored as a single string. The creator and
 * last modifier are persisted only as account strings. The matching UserVo fields are transient,
 * so they are never saved or loaded and stay null after a fetch until some caller fills them from
 * the accounts. All persisted columns are mapped not null, so code, name, operations, both
 * accounts, both timestamps and the project name must be set before saving.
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
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 类功能描述:流程模版节点的操作权限
 */
@Entity
@ApiModel(value = "ProcessTemplateNodePermissionEntity", description = "流程模版节点的操作权限")
@Table(name = "engine_process_template_node_permission")
@org.hibernate.annotations.Table(appliesTo = "engine_process_template_node_permission", comment = "流程模版节点的操作权限")
public class ProcessTemplateNodePermissionEntity extends UuidEntity {

	private static final long serialVersionUID = 3643519922188062978L;

	/**
	 * 操作编码
	 */
	@ApiModelProperty(name = "operateCode", value = "操作编码", required = true)
	@SaturnColumn(description = "操作编码")
	@Column(name = "operate_code", nullable = false, unique = true, columnDefinition = "varchar(255) COMMENT '操作编码'")
	private String operateCode;

	/**
	 * 操作名称
	 */
	@ApiModelProperty(name = "operateName", value = "操作名称", required = true)
	@SaturnColumn(description = "操作名称")
	@Column(name = "operate_name", nullable = false, columnDefinition = "varchar(255) COMMENT '操作名称'")
	private String operateName;

	/**
	 * 操作按钮
	 */
	@ApiModelProperty(name = "operations", value = "操作按钮", required = true)
	@SaturnColumn(description = "操作按钮")
	@Column(name = "operations", nullable = false, columnDefinition = "varchar(255) COMMENT '操作按钮'")
	private String operations;

	/**
	 * 创建人
	 */
	@ApiModelProperty(name = "createAccount", value = "创建人", required = true)
	@SaturnColumn(description = "创建人")
	@Column(name = "create_account", nullable = false, columnDefinition = "varchar(255) COMMENT '创建人'")
	private String createAccount;
	
	/**
	 * 创建人
	 */
	@Transient
	@SaturnColumn(description = "创建人")
	@ApiModelProperty(value = "创建人", required = true)
	private UserVo createUser;

	/**
	 * 最后修改人
	 */
	@ApiModelProperty(name = "modifyAccount", value = "最后修改人", required = true)
	@Column(name = "modify_account", nullable = false, columnDefinition = "varchar(255) COMMENT '最后修改人'")
	@SaturnColumn(description = "最后更新人")
	private String modifyAccount;
	
	/**
	 * 最后修改人
	 */
	@Transient
	@ApiModelProperty(value = "最后修改人", required = true)
	@SaturnColumn(description = "最后更新人")
	private UserVo modifyUser;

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
	 * The operate_code column is unique for the whole table, regardless of projectName. Saving a
	 * second permission with an existing code fails at the database even if it belongs to another
	 * project.
	 */
	public String getOperateCode() {
		return operateCode;
	}

	public void setOperateCode(String operateCode) {
		this.operateCode = operateCode;
	}

	public String getOperateName() {
		return operateName;
	}

	public void setOperateName(String operateName) {
		this.operateName = operateName;
	}

	/**
	 * Whatever button set the caller stores is kept as one string of at most 255 characters. This
	 * class does no splitting or joining.
	 */
	public String getOperations() {
		return operations;
	}

	public void setOperations(String operations) {
		this.operations = operations;
	}

	public String getCreateAccount() {
		return createAccount;
	}

	public void setCreateAccount(String createAccount) {
		this.createAccount = createAccount;
	}

	/**
	 * Transient and set by callers for output only. Changing it does not change createAccount, so
	 * the two can disagree, and only createAccount is written.
	 */
	public UserVo getCreateUser() {
		return createUser;
	}

	public void setCreateUser(UserVo createUser) {
		this.createUser = createUser;
	}

	public String getModifyAccount() {
		return modifyAccount;
	}

	public void setModifyAccount(String modifyAccount) {
		this.modifyAccount = modifyAccount;
	}

	/**
	 * Like createUser, this is not persisted and is independent of modifyAccount, which is the
	 * value actually stored.
	 */
	public UserVo getModifyUser() {
		return modifyUser;
	}

	public void setModifyUser(UserVo modifyUser) {
		this.modifyUser = modifyUser;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * Not refreshed automatically; update code must set it together with modifyAccount.
	 */
	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	

	
}
