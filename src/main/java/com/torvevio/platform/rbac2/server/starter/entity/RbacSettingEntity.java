/*
 * Holds four relation settings, each an Integer code from 0 to 3 meaning many-to-many,
 * many-to-one, one-to-many or one-to-one. They cover users to roles, and roles to groups, to
 * organizations and to positions. Each maps to a non-null int column whose DDL default is 0,
 * many-to-many. The accessors read and write these fields only, with no checks or conversion.
 */
package com.torvevio.platform.rbac2.server.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;

public class RbacSettingEntity extends UuidEntity {

	/**
	 * Fixed serialization version; changing it makes instances serialized under the old value
	 * unreadable.
	 */
	private static final long serialVersionUID = 2662751725141467991L;

	/**
	 * 用户角色关系：0-多对多,1-多对一,2-一对多,3-一对一
	 */
	@ApiModelProperty(value = "用户和角色的关系 0：多对多，1：多对一，2：一对多，3：一对一")
	@Column(name = "user_role_relation", columnDefinition = "int(11) default 0 COMMENT '用户和角色的关系 0：多对多，1：多对一，2：一对多，3：一对一'", nullable = false)
	@SaturnColumn(description = "用户和角色的关系 0：多对多，1：多对一，2：一对多，3：一对一")
	private Integer userRoleRelation;

	/**
	 * 角色分组关系：0-多对多,1-多对一,2-一对多,3-一对一
	 */
	@ApiModelProperty(value = "角色和分组的关系 0：多对多，1：多对一，2：一对多，3：一对一")
	@Column(name = "role_group_relation", columnDefinition = "int(11) default 0 COMMENT '角色和分组的关系 0：多对多，1：多对一，2：一对多，3：一对一'", nullable = false)
	@SaturnColumn(description = "角色和分组的关系 0：多对多，1：多对一，2：一对多，3：一对一")
	private Integer roleGroupRelation;

	/**
	 * 角色机构关系：0-多对多,1-多对一,2-一对多,3-一对一
	 */
	@ApiModelProperty(value = "角色和组织机构的关系 0：多对多，1：多对一，2：一对多，3：一对一")
	@Column(name = "role_org_relation", columnDefinition = "int(11) default 0 COMMENT '角色和组织机构的关系 0：多对多，1：多对一，2：一对多，3：一对一'", nullable = false)
	@SaturnColumn(description = "角色和组织机构的关系 0：多对多，1：多对一，2：一对多，3：一对一")
	private Integer roleOrgRelation;
	/**
	 * 角色与岗位的对应关系：0-多对多,1-多对一,2-一对多,3-一对一
	 */
	@ApiModelProperty(value = "角色和岗位的关系 0：多对多，1：多对一，2：一对多，3：一对一")
	@Column(name = "role_position_relation", columnDefinition = "int(11) default 0 COMMENT '角色和岗位的关系 0：多对多，1：多对一，2：一对多，3：一对一'", nullable = false)
	@SaturnColumn(description = "角色和岗位的关系 0：多对多，1：多对一，2：一对多，3：一对一")
	private Integer rolePositionRelation;

	public Integer getUserRoleRelation() {
		return userRoleRelation;
	}

	/**
	 * Stores the value unchecked, as do the other three setters: nothing here limits it to 0–3 or
	 * rejects null, so the range and the non-null column rule rest on the caller or the database.
	 */
	public void setUserRoleRelation(Integer userRoleRelation) {
		this.userRoleRelation = userRoleRelation;
	}

	public Integer getRoleGroupRelation() {
		return roleGroupRelation;
	}

	public void setRoleGroupRelation(Integer roleGroupRelation) {
		this.roleGroupRelation = roleGroupRelation;
	}

	public Integer getRoleOrgRelation() {
		return roleOrgRelation;
	}

	public void setRoleOrgRelation(Integer roleOrgRelation) {
		this.roleOrgRelation = roleOrgRelation;
	}

	public Integer getRolePositionRelation() {
		return rolePositionRelation;
	}

	public void setRolePositionRelation(Integer rolePositionRelation) {
		this.rolePositionRelation = rolePositionRelation;
	}
}
