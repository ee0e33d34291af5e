/*
 * Stores one binding between a role and a position-level code, and both values are required.
 * RolePositionLevelMappingRepository counts, finds and bulk-deletes these rows by role code or
 * level code. RoleRepository.findByPositionLevelCodes reads them to collect the roles bound to a
 * set of level codes.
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
 * 角色与职位级别的绑定（rbac v1，按职位级别编码）。表与 user2 按id绑定的 RolePositionLevelMappingEntity 分开；
 * JPA 实体名为 RolePositionLevelMappingV1Entity，以免与 user2 的同名实体重名。
 */
@ApiModel(value = "RolePositionLevelMappingEntity", description = "角色与职位级别的绑定")
@Entity(name = "RolePositionLevelMappingV1Entity")
@Table(name = "engine_rbac_role_position_level_mapping")
public class RolePositionLevelMappingEntity extends UuidEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy: the role is loaded on first access unless a query fetch-joins it, as
     * findByPositionLevelCode does, so reading getRole() on other results needs an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id", nullable = false, columnDefinition = "varchar(255) COMMENT '角色'")
    @SaturnColumn(description = "角色")
    private RoleEntity role;

    /**
     * Compared by equality in every query. No uniqueness is declared for the role and level-code
     * pair, so duplicates are possible.
     */
    @ApiModelProperty(name = "positionLevelCode", value = "职位级别编码")
    @SaturnColumn(description = "职位级别编码")
    @Column(name = "position_level_code", nullable = false, columnDefinition = "varchar(255) COMMENT '职位级别编码'")
    private String positionLevelCode;

    public RoleEntity getRole() {
        return role;
    }

    public void setRole(RoleEntity role) {
        this.role = role;
    }

    public String getPositionLevelCode() {
        return positionLevelCode;
    }

    public void setPositionLevelCode(String positionLevelCode) {
        this.positionLevelCode = positionLevelCode;
    }
}
