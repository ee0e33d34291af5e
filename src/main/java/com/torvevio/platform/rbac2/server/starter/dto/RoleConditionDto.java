/*
 * Plain holder for the filters of a paged role query; it does no validation, and any of its four
 * fields may be null.
 */
package com.torvevio.platform.rbac2.server.starter.dto;

import io.swagger.annotations.ApiModelProperty;

/**
 * 角色分页查询使用的查询dto（角色名称支持模糊查询）
 */
public class RoleConditionDto {

	@ApiModelProperty("租户编码，不传时使用当前请求的租户")
	private String tenantCode;
	@ApiModelProperty("角色编码")
	private String roleCode;
	@ApiModelProperty("角色名称（模糊）")
	private String roleName;
	/**
	 * Boxed Integer, so null stays distinct from 0, the disabled status.
	 */
	@ApiModelProperty("角色状态")
	private Integer tstatus;

	public String getTenantCode() {
		return tenantCode;
	}

	public void setTenantCode(String tenantCode) {
		this.tenantCode = tenantCode;
	}

	public String getRoleCode() {
		return roleCode;
	}

	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public Integer getTstatus() {
		return tstatus;
	}

	public void setTstatus(Integer tstatus) {
		this.tstatus = tstatus;
	}
}
