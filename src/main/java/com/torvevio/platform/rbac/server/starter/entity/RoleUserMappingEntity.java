/*
 * Stores one binding between a role and a user account, and both values are required.
 * RoleRepository.findByUserAccount reads these rows to get the roles bound straight to an account.
 * RoleUserMappingRepository counts, lists and bulk-deletes them by account or role code.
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
 * 角色与用户账号的绑定（rbac v1，按用户账号编码）。表与 user2 按id绑定的 RoleUserMappingEntity 分开；
 * JPA 实体名为 RoleUserMappingV1Entity，以免与 user2 的同名实体重名。
 */
@ApiModel(value = "RoleUserMappingEntity", description = "角色与用户账号的绑定")
@Entity(name = "RoleUserMappingV1Entity")
@Table(name = "engine_rbac_role_user_mapping")
public class RoleUserMappingEntity extends UuidEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Lazy: RoleUserMappingRepository.findByUserAccount fetch-joins it, so those results carry
     * loaded roles. Elsewhere the role is read on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "role_id", nullable = false, columnDefinition = "varchar(255) COMMENT '角色'")
    @SaturnColumn(description = "角色")
    private RoleEntity role;

    /**
     * Compared by equality. An account with no rows here has no directly bound roles.
     */
    @ApiModelProperty(name = "userAccount", value = "用户账号编码")
    @SaturnColumn(description = "用户账号编码")
    @Column(name = "user_account", nullable = false, columnDefinition = "varchar(255) COMMENT '用户账号编码'")
    private String userAccount;

    public RoleEntity getRole() {
        return role;
    }

    public void setRole(RoleEntity role) {
        this.role = role;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }
}
