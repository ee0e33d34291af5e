/*
 * Stores one extension row per role in engine_role_extend. Each row links to its role and holds
 * who created it, when, and a logical-delete flag. Only the role link is required. The other three
 * columns are nullable and this class gives them no Java default, so they stay null until a setter
 * fills them. The paged query in RoleExtendEntityRepositoryCustomV1Impl joins through roleEntity
 * to filter on role fields and sorts by createTime.
 */
package com.torvevio.platform.rbac.server.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * 角色扩展信息：创建人、创建时间与逻辑删除标记
 */
@ApiModel(value = "RoleExtendEntity", description = "角色扩展")
@Entity
@Table(name = "engine_role_extend")
public class RoleExtendEntity extends UuidEntity {

    private static final long serialVersionUID = 3911504306478127731L;

    /**
     * Eager one-to-one, so loading an extend row always loads its role in the same fetch. role_id
     * may not be null, so every row must be given a role before it is saved.
     */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "role_id", nullable = false, columnDefinition = "varchar(255) COMMENT '角色'")
    @SaturnColumn(description = "角色")
    private RoleEntity roleEntity;

    /**
     * Meant to hold 0 or 1. The default of 0 lives only in the column definition, and nothing in
     * this class sets it, so the field reads null until it is set.
     */
    @ApiModelProperty(name = "deleteFlag", value = "逻辑删除标记（0未删除；1已删除）")
    @SaturnColumn(description = "逻辑删除标记（0未删除；1已删除）")
    @Column(name = "delete_flag", nullable = true, columnDefinition = "int(11) default 0 COMMENT '逻辑删除标记（0未删除；1已删除）'")
    private Integer deleteFlag;

    @ApiModelProperty(name = "createUser", value = "创建人")
    @SaturnColumn(description = "创建人")
    @Column(name = "create_user", nullable = true, columnDefinition = "varchar(255) COMMENT '创建人'")
    private String createUser;

    /**
     * Sort key of the paged query, newest first. Rows with a null time fall wherever the database
     * orders nulls.
     */
    @ApiModelProperty(name = "createTime", value = "创建时间")
    @SaturnColumn(description = "创建时间")
    @Column(name = "create_time", nullable = true, columnDefinition = "datetime COMMENT '创建时间'")
    private Date createTime;

    public RoleEntity getRoleEntity() {
        return roleEntity;
    }

    public void setRoleEntity(RoleEntity roleEntity) {
        this.roleEntity = roleEntity;
    }

    public Integer getDeleteFlag() {
        return deleteFlag;
    }

    public void setDeleteFlag(Integer deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
