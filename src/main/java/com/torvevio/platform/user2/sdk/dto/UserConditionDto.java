/*
 * Holds optional filters for a user query: a tenant code, a free keyword, an organization id and a
 * use status. Each is a nullable field with a plain getter and setter and no default, so a filter
 * that is never set reads as null.
 */
package com.torvevio.platform.user2.sdk.dto;

import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel
public class UserConditionDto {


    @ApiModelProperty(name = "tenantCode", value = "租户编码", required = false)
    @SaturnColumn(description = "租户编码")
    private String tenantCode;

    @ApiModelProperty(name = "keyword", value = "关键字", required = false)
    @SaturnColumn(description = "关键字")
    private String keyword;

    @ApiModelProperty(name = "orgId", value = "组织ID", required = false)
    @SaturnColumn(description = "组织ID")
    private String orgId;


    /**
     * Codes follow UserStatusEnum: 1 is ENABLE, 0 is DISABLED and 2 is NOT_ACTIVATED. An Integer
     * outside these has no constant, so UserStatusEnum.valueOfStatus returns null for it, for
     * example for 3.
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

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Integer getUseStatus() {
        return useStatus;
    }

    public void setUseStatus(Integer useStatus) {
        this.useStatus = useStatus;
    }
}
