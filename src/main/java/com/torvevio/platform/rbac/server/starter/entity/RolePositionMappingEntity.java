/*
 * Stores one binding between a role and a position code, and both values are required.
 * RolePositionMappingRepository counts, finds and bulk-deletes these rows by role code or position
 * code. RoleRepository.findByPositionCodes reads them to collect the roles bound to a set of
 * position codes.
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
 * 角色与岗位的绑定（rbac v1，按岗位编码）。表与 user2 按id绑定的 RolePositionMappingEntity 分开；
 * JPA 实体名为 RolePositionMappingV1Entity，以免与 user2 的同名实体重名。
 */
@ApiModel(value = "RolePositionMappingEntity", description = "角色与岗位的绑定")
@Entity(name = "RolePositionMappingV1Entity")
@Table(name = "engine_rbac_role_position_mapping")
public class RolePositionMappingEntity extends UuidEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy: findByRole and findByPositionCode fetch-join it, so their results carry a loaded role.
     * Other lookups load the role on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id", nullable = false, columnDefinition = "varchar(255) COMMENT '角色'")
    @SaturnColumn(description = "角色")
    private RoleEntity role;

    /**
     * Compared by equality. Nothing here stops the same role and code pair from being stored
     * twice.
     */
    @ApiModelProperty(name = "positionCode", value = "岗位编码")
    @SaturnColumn(description = "岗位编码")
    @Column(name = "position_code", nullable = false, columnDefinition = "varchar(255) COMMENT '岗位编码'")
    private String positionCode;

    public RoleEntity getRole() {
        return role;
    }

    public void setRole(RoleEntity role) {
        this.role = role;
    }

    public String getPositionCode() {
        return positionCode;
    }

    public void setPositionCode(String positionCode) {
        this.positionCode = positionCode;
    }
}
