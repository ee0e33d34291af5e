/*
 * Parent record of a user's extension data: it holds the user code, lock status, delete flag and
 * user type, and links one-to-one to a UserVo. It owns two sets of child rows, UserRelationVo for
 * organization and position links and CustomRelationVo for customer links. Each child carries a
 * userExtend reference back to this object. The service methods create, update, findById and
 * findDetailsById exchange instances of this type.
 */
package com.torvevio.platform.user.common.vo;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumnRelation;
import com.torvevio.platform.saturn.engine.annotation.SaturnDomain;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

/**
 * 用户扩展VO
 */
@SaturnDomain("user")
@SaturnEntity(description = "用户扩展", name = "UserExtendVo")
public class UserExtendVo extends UuidVo {

	/**
	 * Fixed serialization version; changing it makes instances written with the old value
	 * unreadable through Java serialization.
	 */
	private static final long serialVersionUID = -108687647771240733L;

	/**
	 * 用户编号
	 */
	@ApiModelProperty(name = "code", value = "用户编码", required = false)
	@SaturnColumn(description = "用户编码")
	private String code;

	/**
	 * 锁定状态
	 */
	@ApiModelProperty(name = "lockStatus", value = "解锁状态", required = false)
	@SaturnColumn(description = "解锁状态")
	private Integer lockStatus;

	/**
	 * 关联的用户信息
	 */
	@SaturnColumn(description = "用户")
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.OneToOne)
	@ApiModelProperty(name = "user", value = "用户", required = true)
	private UserVo user;

	/**
	 * The accessors are getDelete and setDelete, so bean tools see a property named delete while
	 * the API docs name it isDelete.
	 */
	@ApiModelProperty(name = "isDelete", value = "删除标识", required = false)
	@SaturnColumn(description = "删除标识")
	private Integer isDelete;

	@ApiModelProperty(name = "userType", value = "用户类型", required = false)
	@SaturnColumn(description = "用户类型")
	private Integer userType;

	/**
	 * 所属组织关联关系
	 */
	@ApiModelProperty(name = "userRelation", value = "关联关系组", required = false)
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.OneToMany, master = true, mappedBy = "userExtend")
	@SaturnColumn(description = "关联关系组")
	private Set<UserRelationVo> userRelation;

	/**
	 * 关联客户
	 */
	@ApiModelProperty(name = "customRelation", value = "关联客户", required = false)
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.OneToMany, master = true, mappedBy = "userExtend")
	@SaturnColumn(description = "关联客户")
	private Set<CustomRelationVo> customRelation;

	public UserVo getUser() {
		return user;
	}

	public void setUser(UserVo user) {
		this.user = user;
	}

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

	public Integer getLockStatus() {
		return lockStatus;
	}

	public void setLockStatus(Integer lockStatus) {
		this.lockStatus = lockStatus;
	}

	/**
	 * Returns the stored set itself, which is null until a set is assigned; callers adding to it
	 * change this object.
	 */
	public Set<UserRelationVo> getUserRelation() {
		return userRelation;
	}

	public void setUserRelation(Set<UserRelationVo> userRelation) {
		this.userRelation = userRelation;
	}

	/**
	 * Customer links, declared with master = true and mappedBy userExtend like userRelation; null
	 * until setCustomRelation is called.
	 */
	public Set<CustomRelationVo> getCustomRelation() {
		return customRelation;
	}

	public void setCustomRelation(Set<CustomRelationVo> customRelation) {
		this.customRelation = customRelation;
	}

}
