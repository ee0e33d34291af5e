/*
 * Stores one binding between a role and a user-group code, and both values are required.
 * RoleUserGroupMappingRepository counts, finds and bulk-deletes these rows by role code or group
 * code. RoleRepository.findByGroupCodes reads them to collect the roles bound to a set of group
 * codes.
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
 * 角色与用户组的绑定（rbac v1，按用户组编码）。表与 user2 按id绑定的 RoleUserGroupMappingEntity 分开；
 * JPA 实体名为 RoleUserGroupMappingV1Entity，以免与 user2 的同名实体重名。
 */
@ApiModel(value = "RoleUserGroupMappingEntity", description = "角色与用户组的绑定")
@Entity(name = "RoleUserGroupMappingV1Entity")
@Table(name = "engine_rbac_role_group_mapping")
public class RoleUserGroupMappingEntity extends UuidEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy, and no query in RoleUserGroupMappingRepository fetch-joins it. Calling getRole() on a
     * loaded binding therefore reads the role on demand and needs an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id", nullable = false, columnDefinition = "varchar(255) COMMENT '角色'")
    @SaturnColumn(description = "角色")
    private RoleEntity role;

    /**
     * Compared by equality. The same role and group code may be stored more than once, since no
     * constraint is declared.
     */
    @ApiModelProperty(name = "groupCode", value = "用户组编码")
    @SaturnColumn(description = "用户组编码")
    @Column(name = "group_code", nullable = false, columnDefinition = "varchar(255) COMMENT '用户组编码'")
    private String groupCode;

    public RoleEntity getRole() {
        return role;
    }

    public void setRole(RoleEntity role) {
        this.role = role;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }
}
