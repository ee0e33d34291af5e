/*
 * Stores one binding between a role and an organization code, and both values are required.
 * RoleOrgMappingRepository counts, finds and bulk-deletes these rows by role code or org code.
 * RoleRepository.findByOrgCodes reads them to collect the roles bound to a set of org codes.
 */
package com.torvevio.platform.rbac.server.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 角色与组织机构的绑定（rbac v1，按组织机构编码）。表与 user2 按id绑定的 RoleOrgMappingEntity 分开；
 * JPA 实体名为 RoleOrgMappingV1Entity，以免与 user2 的同名实体重名。
 */
@ApiModel(value = "RoleOrgMappingEntity", description = "角色与组织机构的绑定")
@Entity(name = "RoleOrgMappingV1Entity")
@Table(name = "engine_rbac_role_org_mapping")
public class RoleOrgMappingEntity extends UuidEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy: the role row is read on first access unless the query fetch-joins it, as
     * RoleOrgMappingRepository.findByRole does.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id", nullable = false, columnDefinition = "varchar(255) COMMENT '角色'")
    @SaturnColumn(description = "角色")
    private RoleEntity role;

    /**
     * Plain code compared by equality. Nothing here prevents storing the same role and code twice.
     */
    @ApiModelProperty(name = "orgCode", value = "组织机构编码")
    @SaturnColumn(description = "组织机构编码")
    @Column(name = "org_code", nullable = false, columnDefinition = "varchar(255) COMMENT '组织机构编码'")
    private String orgCode;

    public RoleEntity getRole() {
        return role;
    }

    public void setRole(RoleEntity role) {
        this.role = role;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }
}
