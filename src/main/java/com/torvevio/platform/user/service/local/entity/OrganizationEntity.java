/*
 * Maps one organization row of engine_org to JPA, with its code, name, type, status, ordering and
 * audit values, ten extension strings and four relations. It forms a tree through parent_id and
 * owns the org-user and org-region join tables through users and regions. It only mirrors
 * positions, whose foreign key belongs to PositionEntity. Field initializers give several NOT NULL
 * columns values, so a newly constructed entity can be saved without setting them. code, orgName,
 * type and tstatus have no default and must be set first. Relations load lazily and need an open
 * persistence context when first read.
 */
package com.torvevio.platform.user.service.local.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * 组织机构（user v1）。
 * 表 engine_org 与 user2 的 OrganizationEntity 共用：共有的列与 user2 一致；v1 多出的列（层级、叶子、维度编码、创建/修改人）可为空。
 * JPA 实体名为 OrganizationV1Entity，以免与 user2 的 OrganizationEntity 重名。
 */
@ApiModel(value = "OrganizationEntity", description = "组织机构")
@Entity(name = "OrganizationV1Entity")
@Table(name = "engine_org")
public class OrganizationEntity extends UuidEntity {

    /**
     * Kept fixed so serialized entities stay compatible across builds of this class.
     */
    private static final long serialVersionUID = -3160950553346717052L;

    /**
     * The field name code differs from the column org_code. JPQL must use code together with the
     * entity name OrganizationV1Entity, for example select o from OrganizationV1Entity o where
     * o.code = :code.
     */
    @ApiModelProperty(name = "code", value = "组织机构唯一编号", required = true)
    @Column(name = "org_code", length = 128, nullable = false, columnDefinition = "varchar(128) COMMENT '组织机构唯一编号'")
    @SaturnColumn(description = "组织机构的唯一编号")
    private String code;

    @ApiModelProperty(name = "orgName", value = "组织机构名称", required = true)
    @Column(name = "org_name", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '组织机构名称'")
    @SaturnColumn(description = "组织机构名称")
    private String orgName;

    /**
     * Mapped as not null with no default. The API text gives 0 for a department and 1 for a unit,
     * and nothing here rejects other integers.
     */
    @ApiModelProperty(name = "type", value = "组织机构类型(0:部门,1:单位)", required = true)
    @Column(name = "org_type", nullable = false, columnDefinition = "int(11) COMMENT '组织机构类型(0:部门,1:单位)'")
    @SaturnColumn(description = "组织机构类型")
    private Integer type;

    /**
     * Starts as an empty string so the NOT NULL org_desc column accepts an entity whose
     * description was never set; setting it to null undoes this default.
     */
    @ApiModelProperty(name = "description", value = "组织机构描述")
    @Column(name = "org_desc", nullable = false, length = 512, columnDefinition = "varchar(512) COMMENT '组织机构描述'")
    @SaturnColumn(description = "组织机构描述")
    private String description = "";

    /**
     * Defaults to 100, so new organizations created without an explicit order still satisfy the
     * NOT NULL column and all share one sort value.
     */
    @ApiModelProperty(name = "sortIndex", value = "排序")
    @Column(name = "org_sort_index", nullable = false, columnDefinition = "int(11) COMMENT '组织机构排序'")
    @SaturnColumn(description = "组织机构排序")
    private Integer sortIndex = 100;

    /**
     * Set when the object is constructed, not when it is saved, so an entity built now and saved
     * later records the construction time. For a loaded row, the stored value replaces this
     * initial one.
     */
    @ApiModelProperty(name = "createTime", value = "创建时间")
    @Column(name = "create_time", nullable = false, columnDefinition = "datetime COMMENT '创建时间'")
    @SaturnColumn(description = "创建时间")
    private Date createTime = new Date();

    /**
     * Nullable and never set inside this class, so it stays null until a caller assigns it.
     */
    @ApiModelProperty(name = "updateTime", value = "修改时间")
    @Column(name = "update_time", nullable = true, columnDefinition = "datetime COMMENT '修改时间'")
    @SaturnColumn(description = "修改时间")
    private Date updateTime;

    @ApiModelProperty(name = "createUser", value = "创建人")
    @Column(name = "create_user", nullable = true, columnDefinition = "varchar(255) COMMENT '创建人'")
    @SaturnColumn(description = "创建人")
    private String createUser;

    @ApiModelProperty(name = "updateUser", value = "修改人")
    @Column(name = "update_user", nullable = true, columnDefinition = "varchar(255) COMMENT '修改人'")
    @SaturnColumn(description = "修改人")
    private String updateUser;

    /**
     * NOT NULL with no default. The API text gives 1 for normal and 0 otherwise, and callers must
     * set it before saving.
     */
    @ApiModelProperty(name = "tstatus", value = "组织机构状态（1正常；0不正常）")
    @Column(name = "tstatus", nullable = false, columnDefinition = "int(11) COMMENT '组织机构状态'")
    @SaturnColumn(description = "组织机构状态")
    private Integer tstatus;

    /**
     * level and leaf are nullable columns on the shared table, so rows written without them come
     * back as null, not as 0 or false.
     */
    @ApiModelProperty(name = "level", value = "组织机构层级")
    @Column(name = "org_level", nullable = true, columnDefinition = "int(11) COMMENT '组织机构层级'")
    @SaturnColumn(description = "组织机构层级")
    private Integer level;

    @ApiModelProperty(name = "leaf", value = "是否叶子节点")
    @Column(name = "leaf", nullable = true, columnDefinition = "bit(1) COMMENT '是否叶子节点'")
    @SaturnColumn(description = "是否叶子节点")
    private Boolean leaf;

    @ApiModelProperty(name = "dimensionalityCode", value = "维度编码")
    @Column(name = "dimensionality_code", nullable = true, columnDefinition = "varchar(255) COMMENT '维度编码'")
    @SaturnColumn(description = "维度编码")
    private String dimensionalityCode;

    /**
     * extend1 to extend10 are uniform nullable varchar(255) columns, and this class fixes no
     * meaning for any of them.
     */
    @ApiModelProperty(name = "extend1", value = "扩展字段1")
    @SaturnColumn(description = "扩展字段1")
    @Column(name = "extend1", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段1'")
    private String extend1;

    @ApiModelProperty(name = "extend2", value = "扩展字段2")
    @SaturnColumn(description = "扩展字段2")
    @Column(name = "extend2", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段2'")
    private String extend2;

    @ApiModelProperty(name = "extend3", value = "扩展字段3")
    @SaturnColumn(description = "扩展字段3")
    @Column(name = "extend3", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段3'")
    private String extend3;

    @ApiModelProperty(name = "extend4", value = "扩展字段4")
    @SaturnColumn(description = "扩展字段4")
    @Column(name = "extend4", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段4'")
    private String extend4;

    @ApiModelProperty(name = "extend5", value = "扩展字段5")
    @SaturnColumn(description = "扩展字段5")
    @Column(name = "extend5", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段5'")
    private String extend5;

    @ApiModelProperty(name = "extend6", value = "扩展字段6")
    @SaturnColumn(description = "扩展字段6")
    @Column(name = "extend6", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段6'")
    private String extend6;

    @ApiModelProperty(name = "extend7", value = "扩展字段7")
    @SaturnColumn(description = "扩展字段7")
    @Column(name = "extend7", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段7'")
    private String extend7;

    @ApiModelProperty(name = "extend8", value = "扩展字段8")
    @SaturnColumn(description = "扩展字段8")
    @Column(name = "extend8", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段8'")
    private String extend8;

    @ApiModelProperty(name = "extend9", value = "扩展字段9")
    @SaturnColumn(description = "扩展字段9")
    @Column(name = "extend9", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段9'")
    private String extend9;

    @ApiModelProperty(name = "extend10", value = "扩展字段10")
    @SaturnColumn(description = "扩展字段10")
    @Column(name = "extend10", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段10'")
    private String extend10;
    /**
     * Owning side of the tree link: parent_id is written from this field, and null makes a
     * top-level organization.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_id", nullable = true, columnDefinition = "varchar(255) COMMENT '父级组织'")
    @SaturnColumn(description = "父级组织")
    private OrganizationEntity parent;

    /**
     * Inverse side, mapped by parent, so changes to this set alone are not saved. Unlike
     * AdministrativeRegionEntity.children it has no OrderBy, so its iteration order is not defined
     * here.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "parent")
    @SaturnColumn(description = "子级组织")
    private Set<OrganizationEntity> child;

    /**
     * Owning side of engine_org_user_mapping: adding or removing a UserEntity here inserts or
     * deletes the matching org_id and user_id row on flush. Entries load sorted by the users'
     * createTime ascending, and hidden = true keeps the field out of the API description.
     */
    @ApiModelProperty(name = "users", value = "组织机构绑定的用户信息", hidden = true)
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "engine_org_user_mapping", joinColumns = @JoinColumn(name = "org_id"), inverseJoinColumns = @JoinColumn(name = "user_id"))
    @SaturnColumn(description = "组织机构绑定的用户信息")
    @OrderBy("createTime")
    private Set<UserEntity> users;

    /**
     * Inverse side, mapped by PositionEntity.organization; edits to this set are not saved, so a
     * position is moved by changing its organization.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "organization")
    @SaturnColumn(description = "一对多对应的岗位")
    private Set<PositionEntity> positions;

    /**
     * Owning side of engine_org_region_mapping, the table that AdministrativeRegionEntity.orgs
     * reads. Entries load sorted by regionCode ascending.
     */
    @ApiModelProperty(name = "regions", value = "组织机构绑定的行政区域")
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "engine_org_region_mapping", joinColumns = @JoinColumn(name = "org_id"), inverseJoinColumns = @JoinColumn(name = "region_id"))
    @SaturnColumn(description = "组织机构绑定的行政区域")
    @OrderBy("regionCode asc")
    private Set<AdministrativeRegionEntity> regions;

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

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public String getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
    }

    public Integer getTstatus() {
        return tstatus;
    }

    public void setTstatus(Integer tstatus) {
        this.tstatus = tstatus;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Boolean getLeaf() {
        return leaf;
    }

    public void setLeaf(Boolean leaf) {
        this.leaf = leaf;
    }

    public String getDimensionalityCode() {
        return dimensionalityCode;
    }

    public void setDimensionalityCode(String dimensionalityCode) {
        this.dimensionalityCode = dimensionalityCode;
    }

    public String getExtend1() {
        return extend1;
    }

    public void setExtend1(String extend1) {
        this.extend1 = extend1;
    }

    public String getExtend2() {
        return extend2;
    }

    public void setExtend2(String extend2) {
        this.extend2 = extend2;
    }

    public String getExtend3() {
        return extend3;
    }

    public void setExtend3(String extend3) {
        this.extend3 = extend3;
    }

    public String getExtend4() {
        return extend4;
    }

    public void setExtend4(String extend4) {
        this.extend4 = extend4;
    }

    public String getExtend5() {
        return extend5;
    }

    public void setExtend5(String extend5) {
        this.extend5 = extend5;
    }

    public String getExtend6() {
        return extend6;
    }

    public void setExtend6(String extend6) {
        this.extend6 = extend6;
    }

    public String getExtend7() {
        return extend7;
    }

    public void setExtend7(String extend7) {
        this.extend7 = extend7;
    }

    public String getExtend8() {
        return extend8;
    }

    public void setExtend8(String extend8) {
        this.extend8 = extend8;
    }

    public String getExtend9() {
        return extend9;
    }

    public void setExtend9(String extend9) {
        this.extend9 = extend9;
    }

    public String getExtend10() {
        return extend10;
    }

    public void setExtend10(String extend10) {
        this.extend10 = extend10;
    }

    public OrganizationEntity getParent() {
        return parent;
    }

    /**
     * Updates only this side. The former and new parents' child sets in memory stay as they were
     * until they are reloaded.
     */
    public void setParent(OrganizationEntity parent) {
        this.parent = parent;
    }

    public Set<OrganizationEntity> getChild() {
        return child;
    }

    /**
     * Replaces the in-memory set only; parent_id values are left untouched.
     */
    public void setChild(Set<OrganizationEntity> child) {
        this.child = child;
    }

    public Set<UserEntity> getUsers() {
        return users;
    }

    /**
     * Because this side owns the join table, the set given here decides which org-user rows exist
     * after the next flush.
     */
    public void setUsers(Set<UserEntity> users) {
        this.users = users;
    }

    public Set<PositionEntity> getPositions() {
        return positions;
    }

    public void setPositions(Set<PositionEntity> positions) {
        this.positions = positions;
    }

    public Set<AdministrativeRegionEntity> getRegions() {
        return regions;
    }

    /**
     * Works like setUsers for engine_org_region_mapping: the set given here decides the org-region
     * rows after the next flush.
     */
    public void setRegions(Set<AdministrativeRegionEntity> regions) {
        this.regions = regions;
    }
}
