/*
 * Carries one organization node of the user module's organization tree. Flat attributes such as
 * code, name, type, status and sort position sit beside parent and root references, each held by
 * both id and code. The child set nests further nodes of this same class, so a whole tree can hang
 * from one root, while users, position codes and region codes attach bindings to the node. Every
 * accessor reads or writes its field directly, with no derived state and no required call order.
 */
package com.torvevio.platform.user2.sdk.vo;

import com.torvevio.platform.common.vo.TenantOpVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

/**
 * <p>
 * Title: OrganizationVo.java
 * </p>
 * <p>
 * Description: 组织机构信息
 * </p>
 */
@ApiModel("描述业务系统中的组织机构视图信息（用以形成用户模块中组织机构缓存的树形结构节点）")
public class OrganizationVo extends TenantOpVo {
    /**
     * Fixed serialization version; changing it stops instances serialized under the old value from
     * deserializing.
     */
    private static final long serialVersionUID = 7102997577767266293L;
    @ApiModelProperty("组织机构唯一编号")
    private String code;
    @ApiModelProperty("组织机构名称")
    private String orgName;
    @ApiModelProperty("组织机构类型(0:部门,1:单位)")
    private Integer type;
    @ApiModelProperty("组织机构描述")
    private String description = "";
    @ApiModelProperty("排序")
    private Integer sortIndex = 100;
    @ApiModelProperty("创建时间")
    private Date createTime = new Date();
    @ApiModelProperty("组织机构状态（1正常；0不正常）")
    private Integer tstatus;
    @ApiModelProperty("是否是叶子节点（1没有；0有）")
    private Boolean isLeaf;
    @ApiModelProperty("层级，如果当前信息是父级节点信息，则该信息无效")
    private Integer level;
    @ApiModelProperty("该节点以及其父结点、子节点，在缓存中是否已经失效：true就是失效")
    private Boolean invalid;
    @ApiModelProperty("降维编码")
    private String dimensionalityCode;
    @ApiModelProperty("父级组织机构信息,技术编号")
    private String parentOrgId;
    @ApiModelProperty("父级组织机构信息,业务编号")
    private String parentOrgCode;
    @ApiModelProperty("当前组织机构根组织的技术编号,如果该属性值和当前节点的id相同，则表示当前节点就是根节点")
    private String rootParentOrgId;
    @ApiModelProperty("当前组织机构根组织的业务编号,如果该属性值和当前节点的code相同，则表示当前节点就是根节点")
    private String rootParentOrgCode;

    /**
     * Holds nodes of this same class, which is what forms the tree; nothing here initializes it,
     * so a leaf may hold null rather than an empty set.
     */
    @ApiModelProperty("子级组织机构信息")
    private Set<OrganizationVo> child;
    @ApiModelProperty("组织机构绑定的用户账号信息")
    private Set<UserVo> users;
    @ApiModelProperty("组织机构绑定的岗位信息")
    private Set<String> positionCodes;
    @ApiModelProperty(name = "regionCodes", value = "组织机构绑定的行政区域唯一业务编号信息")
    private Set<String> regionCodes;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(Integer sortIndex) {
        this.sortIndex = sortIndex;
    }

    public Integer getTstatus() {
        return tstatus;
    }

    public void setTstatus(Integer tstatus) {
        this.tstatus = tstatus;
    }

    public Boolean getIsLeaf() {
        return isLeaf;
    }

    public void setIsLeaf(Boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getDimensionalityCode() {
        return dimensionalityCode;
    }

    public void setDimensionalityCode(String dimensionalityCode) {
        this.dimensionalityCode = dimensionalityCode;
    }

    public String getParentOrgId() {
        return parentOrgId;
    }

    public void setParentOrgId(String parentOrgId) {
        this.parentOrgId = parentOrgId;
    }

    /**
     * Returns the live set, so adding to it changes this node's children without calling the
     * setter.
     */
    public Set<OrganizationVo> getChild() {
        return child;
    }

    /**
     * Stores the given set itself rather than a copy, so later changes the caller makes to that
     * set show through here.
     */
    public void setChild(Set<OrganizationVo> child) {
        this.child = child;
    }

    public Set<UserVo> getUsers() {
        return users;
    }

    public void setUsers(Set<UserVo> users) {
        this.users = users;
    }

    public Set<String> getPositionCodes() {
        return positionCodes;
    }

    public void setPositionCodes(Set<String> positionCodes) {
        this.positionCodes = positionCodes;
    }

    public Set<String> getRegionCodes() {
        return regionCodes;
    }

    public void setRegionCodes(Set<String> regionCodes) {
        this.regionCodes = regionCodes;
    }

    public Boolean getInvalid() {
        return invalid;
    }

    public void setInvalid(Boolean invalid) {
        this.invalid = invalid;
    }

    public String getParentOrgCode() {
        return parentOrgCode;
    }

    public void setParentOrgCode(String parentOrgCode) {
        this.parentOrgCode = parentOrgCode;
    }

    public String getRootParentOrgId() {
        return rootParentOrgId;
    }

    public void setRootParentOrgId(String rootParentOrgId) {
        this.rootParentOrgId = rootParentOrgId;
    }

    public String getRootParentOrgCode() {
        return rootParentOrgCode;
    }

    public void setRootParentOrgCode(String rootParentOrgCode) {
        this.rootParentOrgCode = rootParentOrgCode;
    }
}
