/*
 * Holds two optional filters for a role–user mapping query, a tenant code and a use status, each a
 * nullable field with a plain getter and setter. SaturnColumn and ApiModelProperty attach a
 * description to each field.
 */
package com.torvevio.platform.user2.sdk.dto;

import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel
public class RoleUserMappingConditionDto {

    @ApiModelProperty(name = "tenantCode", value = "租户编码", required = false)
    @SaturnColumn(description = "租户编码")
    private String tenantCode;

    /**
     * Values match UserStatusEnum: 1 is ENABLE, 0 is DISABLED and 2 is NOT_ACTIVATED;
     * UserStatusEnum.valueOfStatus maps a code back to its constant and returns null for any other
     * value.
     */
    @ApiModelProperty(name = "orgId", value = "状态 1：正常，其它值（0）不正常,2:未激活", required = false)
    @SaturnColumn(description = "状态 1：正常，其它值（0）不正常,2:未激活")
    private Integer useStatus;

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public Integer getUseStatus() {
        return useStatus;
    }

    public void setUseStatus(Integer useStatus) {
        this.useStatus = useStatus;
    }
}
