/*
 * Carries three optional string filters (tenant code, position name and role code) for looking up
 * role-to-position bindings. Each one stays null until its setter is called.
 */
package com.torvevio.platform.user2.sdk.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 角色与岗位绑定关系查询条件
 */
@ApiModel(value = "专门用于进行角色与岗位绑定关系查询的对象")
public class RolePositionMappingConditionDto {

    /**
     * 租户编号
     */
    @ApiModelProperty(name = "tenantCode", value = "租户编号")
    private String tenantCode;

    /**
     * 岗位名称
     */
    @ApiModelProperty(name = "name", value = "岗位名称")
    private String name;

    /**
     * 角色编号
     */
    @ApiModelProperty(name = "roleCode", value = "角色编号")
    private String roleCode;

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the role code filter, or null when it was never set.
     */
    public String getRoleCode() {
        return roleCode;
    }

    public void setRoleCode(String roleCode) {
        this.roleCode = roleCode;
    }
}
