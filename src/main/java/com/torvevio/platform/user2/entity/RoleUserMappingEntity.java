/*
 * Maps one row of engine_role_user_mapping, which links a role to a UserEntity within a tenant.
 * The role is held only as its code string. The unique index over role_code, user_id and
 * tenant_code keeps one user from holding the same role twice in one tenant.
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
 * 角色与用户的关联模型
 * 
 *
 */
@ApiModel(value = "RoleUserMappingEntity", description = "角色与用户的关联模型")
@Entity
@Table(
		name = "engine_role_user_mapping",
		indexes = { 
				@Index(columnList = "role_code , user_id , tenant_code", unique = true) 
		}
)
public class RoleUserMappingEntity extends TenantEntity {

	private static final long serialVersionUID = 7649043001002183691L;

	// This is a plain string column of up to 64 characters with no association to a role entity,
	// so a code that matches no role is still stored.
	@ApiModelProperty(value = "角色编码")
	@SaturnColumn(description = "角色编码")
	@Column(
			name = "role_code",
			nullable = false,
			columnDefinition = "varchar(64) COMMENT '角色编码'")
	private String roleCode;

	// This is the owning side of the link, stored in user_id. It is loaded lazily, so reading it
	// outside an open persistence context can fail.
	@ApiModelProperty(name = "user", value = "用户信息", required = true)
	@ManyToOne(
			fetch = FetchType.LAZY)
	@SaturnColumn(description = "用户账号")
	@JoinColumn(
			name = "user_id",
			nullable = false,
			columnDefinition = "varchar(255) COMMENT '用户关联信息'")
	private UserEntity user;

	public String getRoleCode() {
		return roleCode;
	}

	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public UserEntity getUser() {
		return user;
	}

	public void setUser(UserEntity user) {
		this.user = user;
	}

}
