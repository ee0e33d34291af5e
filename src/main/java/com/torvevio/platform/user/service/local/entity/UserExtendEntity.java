/*
 * Maps engine_user_extend, one row per UserEntity, carrying a required user code, a lock status, a
 * soft-delete flag and a user type. It is the parent of two lazily loaded child sets,
 * UserRelationEntity and CustomRelationEntity rows, and both sets are mapped by the children's own
 * userExtend field. The children therefore own the foreign key and must be linked through their
 * own setters. Only REMOVE is cascaded: deleting this entity through JPA deletes its children,
 * while persisting it does not persist them.
 */
package com.torvevio.platform.user.service.local.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * @description 用户信息扩展ext表
 */
@ApiModel(value = "UserExtendEntity", description = "用户扩展")
@Entity
@Table(name = "engine_user_extend")
public class UserExtendEntity extends UuidEntity {

	/**
	 * 序列化
	 */
	private static final long serialVersionUID = -592944504879370731L;

	/**
	 * 用户
	 */
	@JoinColumn(name = "user_id", referencedColumnName = "id", columnDefinition = "varchar(255) comment'用户id'")
	@OneToOne
	@SaturnColumn(description = "用户")
	@ApiModelProperty(name = "user", value = "用户", required = true)
	private UserEntity user;

	/**
     * 用户编码
     */
    @ApiModelProperty(name = "code", value = "用户编码", required = false)
    @SaturnColumn(description = "用户编码")
    @Column(name = "code", nullable = false, columnDefinition = "varchar(255) comment '用户编码'")
    private String code;
    /**
     * 解锁状态
     */
    @ApiModelProperty(name = "lockStatus", value = "解锁状态", required = false)
    @SaturnColumn(description = "解锁状态")
    @Column(name = "lock_status", nullable = false, columnDefinition = "int(11) comment '解锁状态(0：锁定， 1：正常)'")
    private Integer lockStatus = 1;
    /**
     * 删除标识
     */
    @ApiModelProperty(name = "isDelete", value = "删除标识", required = false)
    @SaturnColumn(description = "删除标识")
    @Column(name = "is_delete", nullable = false, columnDefinition = "int(11) default 0 comment '删除标识(1：删除， 0：正常)'")
    private Integer isDelete = 0;
    /**
     * 用户类型
     */
    @ApiModelProperty(name = "userType", value = "用户类型", required = false)
    @SaturnColumn(description = "用户类型")
    @Column(name = "user_type", nullable = true, columnDefinition = "int(11) comment '用户类型（0：企业用户，1：客户用户）'")
    private Integer userType;

    /**
     * 关联关系组
     */
    @ApiModelProperty(name = "userRelation", value = "关联关系组", required = false)
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "userExtend", cascade = {CascadeType.REMOVE})
    @SaturnColumn(description = "关联关系组")
    private Set<UserRelationEntity> userRelation;

	/**
	 * 关联客户
	 */
	@ApiModelProperty(name = "customRelation", value = "关联客户", required = false)
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "userExtend", cascade = {CascadeType.REMOVE})
	@SaturnColumn(description = "关联客户")
	private Set<CustomRelationEntity> customRelation;

    /**
     * The one-to-one has no fetch setting, so JPA's default eager fetch loads the UserEntity with
     * this row. The user_id join column is not marked non-null here, even though the API model
     * lists the user as required.
     */
    public UserEntity getUser() {
        return user;
    }

    public void setUser(UserEntity user) {
        this.user = user;
    }

    /**
     * The isDelete accessors are named getDelete and setDelete, so bean-based tools see a property
     * called delete. The field starts at 0, and its column is non-null.
     */
    public Integer getDelete() {
        return isDelete;
    }

    public void setDelete(Integer delete) {
        isDelete = delete;
    }

    public Integer getUserType() {
        return userType;
    }

    public void setUserType(Integer userType) {
        this.userType = userType;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Defaults to 1, which the column comment gives as normal, with 0 for locked. The column has
     * no database default, so rows inserted outside JPA must supply it.
     */
    public Integer getLockStatus() {
        return lockStatus;
    }

    public void setLockStatus(Integer lockStatus) {
        this.lockStatus = lockStatus;
    }

    /**
     * Returns null on a new instance that has not been loaded, since the field has no initializer;
     * the same holds for customRelation.
     */
    public Set<UserRelationEntity> getUserRelation() {
        return userRelation;
    }

    public void setUserRelation(Set<UserRelationEntity> userRelation) {
        this.userRelation = userRelation;
    }

	public Set<CustomRelationEntity> getCustomRelation() {
		return customRelation;
	}

	public void setCustomRelation(Set<CustomRelationEntity> customRelation) {
		this.customRelation = customRelation;
	}
}
