/*
 * Carries the filters for a position query as a plain bean with one getter and setter per field.
 * The class has no logic of its own, so how each filter is applied depends on the code that reads
 * it. Single-value filters are Strings or Integers, and multi-value filters are String arrays.
 * Every field starts as null except inculding, which starts as true. The ApiModel and
 * ApiModelProperty annotations describe the object and its fields for Swagger documentation.
 */
package com.torvevio.platform.user2.sdk.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "专门用于进行岗位信息查询的对象")
public class PositionConditionDto {

    @ApiModelProperty(value = "一定会按照租户信息进行查询")
    private String tenantCode;
    @ApiModelProperty(value = "可能按照岗位名称进行查询(模糊匹配)")
    private String nameLike;
    @ApiModelProperty(value = "可能按照岗位名称进行查询")
    private String name;
    @ApiModelProperty(value = "可能的岗位关联的用户账户名")
    private String account;
    @ApiModelProperty(value = "可能按照岗位业务编号进行查询")
    private String code;
    @ApiModelProperty(value = "可能关联的组织机构名称")
    private String orgName;
    @ApiModelProperty(value = "可能关联的组织机构编号")
    private String[] orgCodes;
    @ApiModelProperty(value = "可能按照岗位状态进行查询")
    private Integer tstatus;
    /**
     * Boxed Boolean, so setInculding(null) replaces the true default with null.
     */
    @ApiModelProperty(value = "可能查询结合内的，也可能查询集合外的(对集合性质的查询条件起作用)。默认是集合内的")
    private Boolean inculding = true;
    @ApiModelProperty(value = "可能按照多个id进行查询")
    private String[] ids;
    @ApiModelProperty(value = "可能的多个用户id进行查询")
    private String[] userIds;
    @ApiModelProperty(value = "ApiModelProperty")
    private String[] codes;
    @ApiModelProperty(value = "岗位层级（最小为1）")
    private Integer level;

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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Integer, so an unset status stays null rather than 0.
     */
    public Integer getTstatus() {
        return tstatus;
    }

    public void setTstatus(Integer tstatus) {
        this.tstatus = tstatus;
    }

    /**
     * Returns null if setInculding(null) was called, and unboxing that into a boolean throws
     * NullPointerException; until a setter runs it returns true.
     */
    public Boolean getInculding() {
        return inculding;
    }

    public void setInculding(Boolean inculding) {
        this.inculding = inculding;
    }

    /**
     * The array getters and setters store and return the caller's array itself, not a copy, so a
     * later change to that array by either side is seen by the other.
     */
    public String[] getIds() {
        return ids;
    }

    public void setIds(String[] ids) {
        this.ids = ids;
    }

    public String[] getCodes() {
        return codes;
    }

    public void setCodes(String[] codes) {
        this.codes = codes;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String[] getUserIds() {
        return userIds;
    }

    public void setUserIds(String[] userIds) {
        this.userIds = userIds;
    }

    public String[] getOrgCodes() {
        return orgCodes;
    }

    public void setOrgCodes(String[] orgCodes) {
        this.orgCodes = orgCodes;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getNameLike() {
        return nameLike;
    }

    public void setNameLike(String nameLike) {
        this.nameLike = nameLike;
    }

    /**
     * Null until set; the range is not enforced here, so setLevel(0) is stored unchanged.
     */
    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }
}
