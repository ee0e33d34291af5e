/*
 * Maps a tenant-scoped user group in engine_group, with a name, code, description and numeric
 * status, and ties it to users and to role mappings. Users are linked through the join table
 * engine_group_user_mapping, which this entity owns. Role mappings are owned by
 * RoleUserGroupMappingEntity and only read back through this side. Both collections load lazily.
 */
package com.torvevio.platform.user2.entity;

import com.torvevio.platform.common.entity.TenantOpEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * 一个关联用户以及角色的相关功能的定义
 * 
 *
 */
@ApiModel(value = "UserGroupEntity", description = "一个关联用户以及角色的相关功能的定义")
@Entity
@Table(
		name = "engine_group",
		indexes = { 
				@Index(columnList = "tenant_code , group_code", unique = true) 
		}
)
public class UserGroupEntity extends TenantOpEntity {

	private static final long serialVersionUID = -1585035267307956140L;

	@ApiModelProperty(name = "groupName", value = "用户组名称", required = true)
	@Column(
			name = "group_name",
			length = 64,
			nullable = false,
			columnDefinition = "varchar(64) COMMENT '用户组名称'")
	@SaturnColumn(description = "用户组名称")
	private String groupName;

	// The table index makes this unique together with tenant_code, so a group code may repeat
	// across tenants but not within one.
	@ApiModelProperty(name = "groupCode", value = "用户组编号", required = true)
	@Column(
			name = "group_code",
			length = 64,
			nullable = false,
			columnDefinition = "varchar(64) COMMENT '用户组编号'")
	@SaturnColumn(description = "用户组编号")
	private String groupCode;

	@ApiModelProperty(name = "groupDescription", value = "用户组描述", required = true)
	@Column(
			name = "group_description",
			nullable = false,
			length=512,
			columnDefinition = "varchar(512) COMMENT '用户组描述'")
	@SaturnColumn(description = "用户组描述")
	private String groupDescription;

	// Stored as group_status. The column comment gives 0 for disabled and 1 for enabled, but the
	// Integer accepts any value and nothing here checks it.
	@ApiModelProperty(name = "groupStatus", value = "用户组状态(0:禁用,1:启用)", required = true)
	@Column(name = "group_status", nullable = false, columnDefinition = "int(11) COMMENT '用户组状态(0:禁用,1:启用)'")
	@SaturnColumn(description = "用户组状态")
	private Integer tstatus;

	// Because this side owns the join table, adding or removing users in this set writes or
	// deletes its rows on flush. The hidden flag keeps the field out of the Swagger model. When
	// loaded, the set is ordered ascending by each user's createTime.
	@ApiModelProperty(name = "users", value = "用户组绑定的用户信息", hidden = true, required = true)
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "engine_group_user_mapping", joinColumns = { @JoinColumn(name = "group_id") }, inverseJoinColumns = {
			@JoinColumn(name = "user_id") })
	@SaturnColumn(description = "用户组绑定的用户信息")
	@OrderBy(value = "createTime")
	private Set<UserEntity> users;

	// This is the inverse side of the userGroup association. Changing only this set leaves the
	// mapping rows untouched; they must be edited through RoleUserGroupMappingEntity.
	@SaturnColumn(description = "用户组关联的角色映射信息")
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "userGroup")
	private Set<RoleUserGroupMappingEntity> roleMappings;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupDescription() {
		return groupDescription;
	}

	public void setGroupDescription(String groupDescription) {
		this.groupDescription = groupDescription;
	}

	public Integer getTstatus() {
		return tstatus;
	}

	public void setTstatus(Integer tstatus) {
		this.tstatus = tstatus;
	}

	public Set<UserEntity> getUsers() {
		return users;
	}

	public void setUsers(Set<UserEntity> users) {
		this.users = users;
	}

	public String getGroupCode() {
		return groupCode;
	}

	public void setGroupCode(String groupCode) {
		this.groupCode = groupCode;
	}

	public Set<RoleUserGroupMappingEntity> getRoleMappings() {
		return roleMappings;
	}

	public void setRoleMappings(Set<RoleUserGroupMappingEntity> roleMappings) {
		this.roleMappings = roleMappings;
	}
}
