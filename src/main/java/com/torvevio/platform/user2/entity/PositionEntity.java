/*
 * Maps one position row in engine_position, scoped to a tenant and unique by code within it.
 * Positions form their own tree through parent and children, may belong to one organization and
 * one position level, and link to users through engine_position_user_mapping, which this side
 * owns. The organization reference is the owning side that OrganizationEntity.positions mirrors.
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
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * 岗位的基本信息
 *
 */
@ApiModel(value = "PositionEntity", description = "岗位")
@Entity
@Table(name = "engine_position" , indexes = {@Index(columnList = "code , tenant_code", unique = true)})
public class PositionEntity extends TenantOpEntity {

	private static final long serialVersionUID = 6180350993871864854L;

	/**
	 * 岗位的唯一编号
	 */
	@ApiModelProperty(name = "code", value = "岗位唯一编号", required = true)
	@Column(name = "code", length = 128, nullable = false, columnDefinition = "varchar(128) COMMENT '组织机构唯一编号'")
	@SaturnColumn(description = "岗位的唯一编号")
	private String code;

	/**
	 * 岗位的名称
	 */
	@ApiModelProperty(name = "name", value = "岗位名称", required = true)
	@Column(name = "name", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '组织机构唯一编号'")
	@SaturnColumn(description = "岗位名称")
	private String name;

	/**
	 * 岗位的状态
	 */
	@ApiModelProperty(name = "tstatus", value = "岗位状态（1正常；0不正常）", required = true)
	@Column(name = "tstatus", nullable = false, columnDefinition = "int(11) COMMENT '岗位状态'")
	@SaturnColumn(description = "岗位状态")
	private Integer tstatus;

	/**
	 * 岗位的父级
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "parent_id",  columnDefinition = "varchar(255) COMMENT '岗位的父级ID'")
	@ApiModelProperty(name = "parent", value = "岗位的父级")
	@SaturnColumn(description = "岗位的父级")
	private PositionEntity parent;

	/**
	 * 所属组织机构
	 */
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = OrganizationEntity.class)
	@JoinColumn(name = "organization_id", nullable = true, columnDefinition = "varchar(255) COMMENT '组织机构唯一编号'")
	@SaturnColumn(description = "所属组织id")
	private OrganizationEntity organization;

	/**
	 * 所属职级
	 */
	@OrderBy("createTime")
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = PositionLevelEntity.class)
	@JoinColumn(name = "position_level_id", nullable = true, columnDefinition = "varchar(255) COMMENT '所属职级'")
	@SaturnColumn(description = "所属职级")
	private PositionLevelEntity positionLevel;

	/**
	 * 下级岗位
	 */
	@OrderBy("createTime desc")
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "parent")
	@ApiModelProperty("岗位下级")
	@SaturnColumn(description = "岗位下级")
	private Set<PositionEntity> children;

	/**
	 * 岗位已经绑定的用户
	 */
	@ApiModelProperty(name = "users", value = "这个岗位已经绑定的用户信息", hidden = true, required = true)
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "engine_position_user_mapping", joinColumns = @JoinColumn(name = "position_id"), inverseJoinColumns = @JoinColumn(name = "user_id"))
	@SaturnColumn(description = "岗位已经绑定的用户信息")
	@OrderBy("createTime")
	private Set<UserEntity> users;

	public String getCode() {
		return code;
	}

	// The code must be unique per tenant and at most 128 characters, as the unique index and the
	// column definition require.
	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getTstatus() {
		return tstatus;
	}

	// No default and a not-null column, so tstatus (1 normal, 0 not normal) must be set before
	// saving.
	public void setTstatus(Integer tstatus) {
		this.tstatus = tstatus;
	}

	// Lazily loaded; null marks a top-level position, since parent_id allows null.
	public PositionEntity getParent() {
		return parent;
	}

	// Writes parent_id; this is the only way to change the hierarchy because children is the
	// inverse side.
	public void setParent(PositionEntity parent) {
		this.parent = parent;
	}

	public OrganizationEntity getOrganization() {
		return organization;
	}

	// Sets organization_id; null is allowed and leaves the position outside any organization.
	// OrganizationEntity.positions is not touched by this call.
	public void setOrganization(OrganizationEntity organization) {
		this.organization = organization;
	}

	public PositionLevelEntity getPositionLevel() {
		return positionLevel;
	}

	// Nullable link to position_level_id; several positions may share one level.
	public void setPositionLevel(PositionLevelEntity positionLevel) {
		this.positionLevel = positionLevel;
	}

	// Children come back newest first, ordered by createTime descending, once the lazy set is
	// first read.
	public Set<PositionEntity> getChildren() {
		return children;
	}

	public void setChildren(Set<PositionEntity> children) {
		this.children = children;
	}

	public Set<UserEntity> getUsers() {
		return users;
	}

	// Owning side of engine_position_user_mapping: link rows follow this set on flush, and users
	// load ordered by createTime.
	public void setUsers(Set<UserEntity> users) {
		this.users = users;
	}
}
