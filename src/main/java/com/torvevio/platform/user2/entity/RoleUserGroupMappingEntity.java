/*
 * Stores one grant of a role, held as its code string, to one user group stored in group_id. The
 * unique index on role_code, group_id and tenant_code allows each role and group pair once per
 * tenant.
 */
package com.torvevio.platform.user2.entity;

import com.torvevio.platform.common.entity.TenantEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 角色与用户组关联的基础类
 *
 */
@Entity
@ApiModel(value = "RoleUserGroupMappingEntity", description = "角色与用户组的关联模型")
@Table(name = "engine_role_group_mapping", indexes = {@Index(columnList = "role_code , group_id , tenant_code", unique = true)})
public class RoleUserGroupMappingEntity extends TenantEntity {

	private static final long serialVersionUID = -6614851458728098410L;

	/**
	 * 角色编码
	 */
	@ApiModelProperty("角色编码")
	@SaturnColumn(description="角色编码")
	@Column(name = "role_code", nullable = false, columnDefinition = "varchar(64) COMMENT '角色编码'")
	private String roleCode;
	
	/**
	 * 用户组
	 */
	@ApiModelProperty("用户组编码")
	@SaturnColumn(description="用户组编码")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "group_id", nullable = false, columnDefinition = "varchar(255) COMMENT '组织机构编码'")
	private UserGroupEntity userGroup;

	public String getRoleCode() {
		return roleCode;
	}

	// Required, up to 64 characters; not verified against any role here.
	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public UserGroupEntity getUserGroup() {
		return userGroup;
	}

	// group_id is not null, so a user group must be set before saving; the group is loaded lazily
	// on first read.
	public void setUserGroup(UserGroupEntity userGroup) {
		this.userGroup = userGroup;
	}
}
