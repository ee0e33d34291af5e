/*
 * Persists a tenant's user account in table engine_user. The unique index on tenant_code plus
 * user_account keeps each account distinct within a tenant while letting other tenants reuse it.
 * Profile data and validity dates are plain nullable columns; only account and password are
 * declared not null. The organization, group, position and role-mapping sets are all inverse sides
 * (mappedBy), so the owning entities or native repository inserts such as bindUsers and bindUser
 * write the links, not changes to these sets. All four sets load lazily on first access.
 */
package com.torvevio.platform.user2.entity;

import com.torvevio.platform.common.entity.TenantOpEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Index;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * 用户（租户内账户唯一）
 */
@ApiModel(value = "UserEntity", description = "用户")
@Entity
@Table(name = "engine_user", indexes = {@Index(columnList = "tenant_code,user_account", unique = true)})
public class UserEntity extends TenantOpEntity {

	private static final long serialVersionUID = 2318440519406322735L;

	// The JPQL property is account while the column is user_account; queries such as
	// findByTenantCodeAndAccount in the position repository match on u.account.
	@ApiModelProperty(name = "account", value = "用户账号")
	@Column(name = "user_account", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '用户账号'")
	@SaturnColumn(description = "用户账号")
	private String account;

	@ApiModelProperty(name = "userName", value = "用户姓名")
	@Column(name = "user_name", length = 64, nullable = true, columnDefinition = "varchar(64) COMMENT '用户姓名'")
	@SaturnColumn(description = "用户姓名")
	private String userName;

	// This class does no encoding: the column stores exactly the string handed to setPassword, up
	// to 255 characters.
	@ApiModelProperty(name = "password", value = "用户密码")
	@Column(name = "user_password", length = 255, nullable = false, columnDefinition = "varchar(255) COMMENT '用户密码'")
	@SaturnColumn(description = "用户密码")
	private String password;

	@ApiModelProperty(name = "phone", value = "联系电话")
	@Column(name = "user_phone", length = 64, nullable = true, columnDefinition = "varchar(64) COMMENT '联系电话'")
	@SaturnColumn(description = "联系电话")
	private String phone;

	@ApiModelProperty(name = "email", value = "电子邮箱")
	@Column(name = "user_email", length = 128, nullable = true, columnDefinition = "varchar(128) COMMENT '电子邮箱'")
	@SaturnColumn(description = "电子邮箱")
	private String email;

	// Stored as a nullable int(11); this class applies no range check, so any Integer, or null, is
	// saved as given.
	@ApiModelProperty(name = "gender", value = "性别")
	@Column(name = "gender", nullable = true, columnDefinition = "int(11) COMMENT '性别'")
	@SaturnColumn(description = "性别")
	private Integer gender;

	@ApiModelProperty(name = "userHead", value = "头像")
	@Column(name = "user_head", length = 255, nullable = true, columnDefinition = "varchar(255) COMMENT '头像'")
	@SaturnColumn(description = "头像")
	private String userHead;

	@ApiModelProperty(name = "useStatus", value = "用户状态")
	@Column(name = "use_status", nullable = true, columnDefinition = "int(11) COMMENT '用户状态'")
	@SaturnColumn(description = "用户状态")
	private Integer useStatus;

	@ApiModelProperty(name = "entryTime", value = "入职时间")
	@Column(name = "entry_time", nullable = true, columnDefinition = "datetime COMMENT '入职时间'")
	@SaturnColumn(description = "入职时间")
	private Date entryTime;

	// Both validity bounds are nullable and independent; nothing here requires startTime to come
	// before endTime.
	@ApiModelProperty(name = "startTime", value = "生效时间")
	@Column(name = "start_time", nullable = true, columnDefinition = "datetime COMMENT '生效时间'")
	@SaturnColumn(description = "生效时间")
	private Date startTime;

	@ApiModelProperty(name = "endTime", value = "失效时间")
	@Column(name = "end_time", nullable = true, columnDefinition = "datetime COMMENT '失效时间'")
	@SaturnColumn(description = "失效时间")
	private Date endTime;

	@ApiModelProperty(name = "lastloginTime", value = "最后登录时间")
	@Column(name = "lastlogin_time", nullable = true, columnDefinition = "datetime COMMENT '最后登录时间'")
	@SaturnColumn(description = "最后登录时间")
	private Date lastloginTime;

	// A nullable Boolean on a bit(1) column, so null, meaning unset, stays distinct from false.
	@ApiModelProperty(name = "defaultAccount", value = "是否默认账户")
	@Column(name = "default_account", nullable = true, columnDefinition = "bit(1) COMMENT '是否默认账户'")
	@SaturnColumn(description = "是否默认账户")
	private Boolean defaultAccount;

	// Inverse of OrganizationEntity.users: adding an organization to this set alone writes no
	// link, whereas OrganizationRepository.bindUsers inserts the mapping row directly and
	// unbindUser removes it.
	@ManyToMany(fetch = FetchType.LAZY, mappedBy = "users")
	@SaturnColumn(description = "用户所属组织机构")
	private Set<OrganizationEntity> orgs;

	@ManyToMany(fetch = FetchType.LAZY, mappedBy = "users")
	@SaturnColumn(description = "用户所属用户组")
	private Set<UserGroupEntity> groups;

	// Inverse of PositionEntity.users, so bindings go through PositionRepository.bindUser, which
	// takes the user id first, or through the owning side.
	@ManyToMany(fetch = FetchType.LAZY, mappedBy = "users")
	@SaturnColumn(description = "用户所属岗位")
	private Set<PositionEntity> positions;

	// Each element is a mapping entity whose user field owns the link; removing an element from
	// this set does not delete the mapping row.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "user")
	@SaturnColumn(description = "用户绑定的角色")
	private Set<RoleUserMappingEntity> roleUserMappings;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Integer getGender() {
		return gender;
	}

	public void setGender(Integer gender) {
		this.gender = gender;
	}

	public String getUserHead() {
		return userHead;
	}

	public void setUserHead(String userHead) {
		this.userHead = userHead;
	}

	public Integer getUseStatus() {
		return useStatus;
	}

	public void setUseStatus(Integer useStatus) {
		this.useStatus = useStatus;
	}

	public Date getEntryTime() {
		return entryTime;
	}

	public void setEntryTime(Date entryTime) {
		this.entryTime = entryTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Date getLastloginTime() {
		return lastloginTime;
	}

	public void setLastloginTime(Date lastloginTime) {
		this.lastloginTime = lastloginTime;
	}

	public Boolean getDefaultAccount() {
		return defaultAccount;
	}

	public void setDefaultAccount(Boolean defaultAccount) {
		this.defaultAccount = defaultAccount;
	}

	// Returns the managed collection itself, not a copy. Because fetching is lazy, reading its
	// contents needs an open persistence context or a fetch join like those in the repositories.
	public Set<OrganizationEntity> getOrgs() {
		return orgs;
	}

	public void setOrgs(Set<OrganizationEntity> orgs) {
		this.orgs = orgs;
	}

	public Set<UserGroupEntity> getGroups() {
		return groups;
	}

	public void setGroups(Set<UserGroupEntity> groups) {
		this.groups = groups;
	}

	public Set<PositionEntity> getPositions() {
		return positions;
	}

	public void setPositions(Set<PositionEntity> positions) {
		this.positions = positions;
	}

	public Set<RoleUserMappingEntity> getRoleUserMappings() {
		return roleUserMappings;
	}

	public void setRoleUserMappings(Set<RoleUserMappingEntity> roleUserMappings) {
		this.roleUserMappings = roleUserMappings;
	}
}
