/*
 * Mutable holder of optional filters for organization lookups, described for the API docs through
 * Swagger annotations. It pairs single and list forms of the same keys (id and ids, orgCode and
 * orgCodes, parentId and parentIds). It also holds an exact name and a fuzzy name, integer status,
 * type and level, and a user id or account. Every field starts as null and each getter returns the
 * stored value. The class has no logic of its own, so how each field is applied depends on the
 * code that reads it.
 */
package com.torvevio.platform.user2.sdk.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * 组织机构查询条件
 */
@ApiModel(value = "专门用于进行组织机构信息查询的对象")
public class OrganizationConditionDto {

    /**
     * 租户编号
     */
    @ApiModelProperty(name = "tenantCode", value = "租户编号")
    private String tenantCode;

    /**
     * 组织机构技术编号
     */
    @ApiModelProperty(name = "id", value = "组织机构技术编号")
    private String id;

    /**
     * 组织机构技术编号集合
     */
    @ApiModelProperty(name = "ids", value = "组织机构技术编号集合")
    private List<String> ids;

    /**
     * 组织机构业务编号
     */
    @ApiModelProperty(name = "orgCode", value = "组织机构业务编号")
    private String orgCode;

    /**
     * 组织机构业务编号集合
     */
    @ApiModelProperty(name = "orgCodes", value = "组织机构业务编号集合")
    private List<String> orgCodes;

    /**
     * 组织机构名称
     */
    @ApiModelProperty(name = "orgName", value = "组织机构名称")
    private String orgName;

    /**
     * 组织机构名称（模糊）
     */
    @ApiModelProperty(name = "orgLikeName", value = "组织机构名称（模糊）")
    private String orgLikeName;

    /**
     * 上级组织机构技术编号
     */
    @ApiModelProperty(name = "parentId", value = "上级组织机构技术编号")
    private String parentId;

    /**
     * 上级组织机构技术编号集合
     */
    @ApiModelProperty(name = "parentIds", value = "上级组织机构技术编号集合")
    private List<String> parentIds;

    /**
     * 组织机构状态
     */
    @ApiModelProperty(name = "status", value = "组织机构状态")
    private Integer status;

    /**
     * 组织机构类型
     */
    @ApiModelProperty(name = "type", value = "组织机构类型")
    private Integer type;

    /**
     * 组织机构层级
     */
    @ApiModelProperty(name = "level", value = "组织机构层级")
    private Integer level;

    /**
     * 用户技术编号
     */
    @ApiModelProperty(name = "userId", value = "用户技术编号")
    private String userId;

    /**
     * 用户账号
     */
    @ApiModelProperty(name = "account", value = "用户账号")
    private String account;

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller show up in this
     * object.
     */
    public List<String> getIds() {
        return ids;
    }

    /**
     * Keeps the given list reference, so later changes to that list by the caller are seen here.
     */
    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public List<String> getOrgCodes() {
        return orgCodes;
    }

    public void setOrgCodes(List<String> orgCodes) {
        this.orgCodes = orgCodes;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    /**
     * Labelled as the fuzzy form of the name and kept apart from orgName, so a reader can apply
     * either one or both.
     */
    public String getOrgLikeName() {
        return orgLikeName;
    }

    public void setOrgLikeName(String orgLikeName) {
        this.orgLikeName = orgLikeName;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public List<String> getParentIds() {
        return parentIds;
    }

    public void setParentIds(List<String> parentIds) {
        this.parentIds = parentIds;
    }

    /**
     * A boxed Integer, so an unset status reads as null rather than 0.
     */
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
