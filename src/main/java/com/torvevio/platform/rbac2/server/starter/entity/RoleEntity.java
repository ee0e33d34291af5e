/*
 * Maps a tenant-scoped role to engine_role. A unique index on tenant_code and role_code lets each
 * code appear once per tenant, while the same code may repeat across tenants. A role has an
 * optional parent role and owns both many-to-many links: engine_role_competence_mapping to
 * competences and engine_role_button_mapping to buttons. The inverse sides in CompetenceEntity and
 * ButtonEntity are mapped by these fields, so grants and revocations take effect only through this
 * entity's sets.
 */
package com.torvevio.platform.rbac2.server.starter.entity;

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
import javax.persistence.Table;

/**
 * 角色（租户内角色编码唯一）
 */
@ApiModel(value = "RoleEntity", description = "角色")
@Entity
@Table(name = "engine_role", indexes = {@Index(columnList = "tenant_code,role_code", unique = true)})
public class RoleEntity extends TenantOpEntity {

	private static final long serialVersionUID = 3126880532950346177L;

	// Required and at most 64 characters; a second role with the same code in one tenant breaks
	// the unique index on insert.
	@ApiModelProperty(name = "roleCode", value = "角色编码")
	@Column(name = "role_code", nullable = false, columnDefinition = "varchar(64) COMMENT '角色编码'")
	@SaturnColumn(description = "角色编码")
	private String roleCode;

	@ApiModelProperty(name = "roleName", value = "角色名称")
	@Column(name = "role_name", nullable = false, columnDefinition = "varchar(64) COMMENT '角色名称'")
	@SaturnColumn(description = "角色名称")
	private String roleName;

	// The field comment maps to the column role_comment, so native SQL must use role_comment while
	// JPQL uses comment.
	@ApiModelProperty(name = "comment", value = "角色说明")
	@Column(name = "role_comment", nullable = true, columnDefinition = "varchar(255) COMMENT '角色说明'")
	@SaturnColumn(description = "角色说明")
	private String comment;

	@ApiModelProperty(name = "tstatus", value = "角色状态（1正常；0禁用）")
	@Column(name = "tstatus", nullable = true, columnDefinition = "int(11) COMMENT '角色状态（1正常；0禁用）'")
	@SaturnColumn(description = "角色状态（1正常；0禁用）")
	private Integer tstatus;

	// Parent link only, nullable for top-level roles; no child collection is mapped on this side.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "parent_id", nullable = true, columnDefinition = "varchar(255) COMMENT '父级角色'")
	@SaturnColumn(description = "父级角色")
	private RoleEntity parent;

	// Owning side: replacing or editing this set rewrites the role's rows in
	// engine_role_competence_mapping once the transaction flushes.
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "engine_role_competence_mapping", joinColumns = @JoinColumn(name = "role_id"), inverseJoinColumns = @JoinColumn(name = "competence_id"))
	@SaturnColumn(description = "角色绑定的功能")
	private Set<CompetenceEntity> competences;

	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "engine_role_button_mapping", joinColumns = @JoinColumn(name = "role_id"), inverseJoinColumns = @JoinColumn(name = "button_id"))
	@SaturnColumn(description = "角色绑定的按钮")
	private Set<ButtonEntity> buttons;

	public String getRoleCode() {
		return roleCode;
	}

	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Integer getTstatus() {
		return tstatus;
	}

	public void setTstatus(Integer tstatus) {
		this.tstatus = tstatus;
	}

	public RoleEntity getParent() {
		return parent;
	}

	public void setParent(RoleEntity parent) {
		this.parent = parent;
	}

	public Set<CompetenceEntity> getCompetences() {
		return competences;
	}

	public void setCompetences(Set<CompetenceEntity> competences) {
		this.competences = competences;
	}

	public Set<ButtonEntity> getButtons() {
		return buttons;
	}

	public void setButtons(Set<ButtonEntity> buttons) {
		this.buttons = buttons;
	}
}
