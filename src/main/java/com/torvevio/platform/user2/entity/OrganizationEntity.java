/*
 * Maps one organization row in engine_org, scoped to a tenant through TenantOpEntity, with a type
 * flag (0 department, 1 unit per its API description), a status and a sort order. Organizations
 * form a tree: parent holds the parent_id foreign key and child is the reverse view of the same
 * column. Users and administrative regions are linked through the join tables
 * engine_org_user_mapping and engine_org_region_mapping, which this side owns, while positions are
 * owned by PositionEntity.organization. Within one tenant both org_code and org_name must be
 * unique, so a duplicate of either is rejected by the database when the row is written.
 */
package com.torvevio.platform.user2.entity;

import com.torvevio.platform.common.entity.TenantOpEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * 组织机构管理
 */
@ApiModel(value = "OrganizationEntity", description = "组织机构")
@Entity
@Table(name = "engine_org", indexes = {@Index(columnList = "tenant_code,org_code", unique = true),
        @Index(columnList = "tenant_code,org_name", unique = true),
        @Index(columnList = "org_sort_index,create_time"), @Index(columnList = "parent_id")})
public class OrganizationEntity extends TenantOpEntity {

    // Kept constant so serialized instances stay readable while the field layout stays compatible.
    private static final long serialVersionUID = -7899327347113427246L;

    /**
     * 组织机构的唯一编号
     */
    @ApiModelProperty(name = "code", value = "组织机构唯一编号", required = true)
    @Column(name = "org_code", length = 128, nullable = false, columnDefinition = "varchar(128) COMMENT '组织机构唯一编号'")
    @SaturnColumn(description = "组织机构的唯一编号")
    private String code;
    /**
     * 组织机构名称
     */
    @ApiModelProperty(name = "org_name", value = "组织机构名称", required = true)
    @Column(name = "org_name", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '组织机构名称'")
    @SaturnColumn(description = "组织机构名称")
    private String orgName;

    /**
     * 组织机构类型
     */
    @ApiModelProperty(name = "type", value = "组织机构类型(0:部门,1:单位)", required = true)
    @Column(name = "org_type", nullable = false, columnDefinition = "int(11) COMMENT '组织机构类型(0:部门,1:单位)'")
    @SaturnColumn(description = "组织机构类型")
    private Integer type;

    /**
     * 组织机构描述
     */
    @ApiModelProperty(name = "description", value = "组织机构描述", required = true)
    @Column(name = "org_desc", nullable = false, length = 512, columnDefinition = "varchar(512) COMMENT '组织机构描述'")
    @SaturnColumn(description = "组织机构描述")
    private String description = "";

    /**
     * 排序
     */
    @ApiModelProperty(name = "sortIndex", value = "排序", required = true)
    @Column(name = "org_sort_index", nullable = false, columnDefinition = "int(11) COMMENT '组织机构排序'")
    @SaturnColumn(description = "组织机构排序")
    private Integer sortIndex = 100;

    /**
     * 组织机构创建日期
     */
    @ApiModelProperty(name = "createTime", value = "创建时间", required = false)
    @Column(name = "create_time", nullable = false, columnDefinition = "datetime COMMENT '创建时间'")
    @SaturnColumn(description = "创建时间")
    private Date createTime = new Date();

    /**
     * 组织机构状态
     */
    @ApiModelProperty(name = "tstatus", value = "组织机构状态（1正常；0不正常）", required = false)
    @Column(name = "tstatus", nullable = false, columnDefinition = "int(11) COMMENT '组织机构状态'")
    @SaturnColumn(description = "组织机构状态")
    private Integer tstatus;

    /**
     * 父组织
     */
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = OrganizationEntity.class)
    @JoinColumn(name = "parent_id", nullable = true, columnDefinition = "varchar(255) COMMENT '父级组织'")
    @SaturnColumn(description = "父级组织")
    private OrganizationEntity parent;

    // Inverse side of parent: adding or removing elements here writes nothing, so to move an
    // organization set its parent instead. Loaded lazily on first access from the rows whose
    // parent_id equals this id, a lookup the parent_id index serves.
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "parent")
    @SaturnColumn(description = "子级组织")
    private Set<OrganizationEntity> child;

    /**
     * 组织机构绑定的用户
     */
    @ApiModelProperty(name = "users", value = "组织机构绑定的用户信息", hidden = true, required = true)
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "engine_org_user_mapping", joinColumns = @JoinColumn(name = "org_id"), inverseJoinColumns = @JoinColumn(name = "user_id"))
    @SaturnColumn(description = "组织机构绑定的用户信息")
    @OrderBy("createTime")
    private Set<UserEntity> users;

    // Inverse of PositionEntity.organization, so positions join or leave this organization only
    // through setOrganization on the position; this class does not keep the set in step with that
    // call.
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "organization")
    @SaturnColumn(description = "一对多对应的岗位")
    private Set<PositionEntity> positions;

    /**
     * 组织机构的行政区域
     */
    @ApiModelProperty(name = "regions", value = "组织机构绑定的行政区域")
    @SaturnColumn(description = "组织机构绑定的行政区域")
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "engine_org_region_mapping", joinColumns = @JoinColumn(name = "org_id"), inverseJoinColumns = @JoinColumn(name = "region_id"))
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

    // Defaults to 100 when never set; the column is not null, so passing null here makes the
    // insert fail.
    public void setSortIndex(Integer sortIndex) {
        this.sortIndex = sortIndex;
    }

    public Date getCreateTime() {
        return createTime;
    }

    // Overrides the inherited setter so the value goes into this class's own create_time field,
    // the one getCreateTime returns and the org_sort_index,create_time index covers; the field
    // starts as the construction time.
    @Override
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Set<UserEntity> getUsers() {
        return users;
    }

    // Replaces the set mapped to engine_org_user_mapping; since this side owns that table, the
    // link rows are rewritten from this set when the entity is flushed, and users load ordered by
    // createTime.
    public void setUsers(Set<UserEntity> users) {
        this.users = users;
    }

    public Integer getTstatus() {
        return tstatus;
    }

    // tstatus has no default and its column is not null, so it must be set (1 normal, 0 not normal
    // per its description) before the first save.
    public void setTstatus(Integer tstatus) {
        this.tstatus = tstatus;
    }

    public OrganizationEntity getParent() {
        return parent;
    }

    public void setParent(OrganizationEntity parent) {
        this.parent = parent;
    }

    public Set<OrganizationEntity> getChild() {
        return child;
    }

    public void setChild(Set<OrganizationEntity> child) {
        this.child = child;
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

    // Owning side of engine_org_region_mapping; when loaded, regions come back ordered by
    // regionCode ascending.
    public void setRegions(Set<AdministrativeRegionEntity> regions) {
        this.regions = regions;
    }
}
