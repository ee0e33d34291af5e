/*
 * Maps a button to the engine_button table and links it to competences in two ways. topCompetence
 * is the single menu holding the button, through the competence_id column. competences is the set
 * of API competences the button touches, kept in engine_button_competence_mapping, which this side
 * owns. The roles set is the inverse of RoleEntity.buttons, so the role-button join table is
 * written only from the role side. All associations load lazily and must be read while the
 * persistence context that loaded the button is still open.
 */
package com.torvevio.platform.rbac2.server.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 按钮
 */
@ApiModel(value = "ButtonEntity", description = "按钮")
@Entity
@Table(name = "engine_button")
public class ButtonEntity extends UuidEntity {

	/**
	 * Fixed serialization version; changing it breaks reading back older serialized instances.
	 */
	private static final long serialVersionUID = 5806468317712095346L;

	/**
	 * Required column: persisting a button with a null code fails at the database, and no unique
	 * constraint is declared for it.
	 */
	@ApiModelProperty(name = "code", value = "按钮编码")
	@Column(name = "code", nullable = false, columnDefinition = "varchar(128) COMMENT '按钮编码'")
	@SaturnColumn(description = "按钮编码")
	private String code;

	@ApiModelProperty(name = "name", value = "按钮名称")
	@Column(name = "name", nullable = false, columnDefinition = "varchar(128) COMMENT '按钮名称'")
	@SaturnColumn(description = "按钮名称")
	private String name;

	@ApiModelProperty(name = "buttonDesc", value = "按钮描述")
	@Column(name = "button_desc", nullable = true, columnDefinition = "varchar(512) COMMENT '按钮描述'")
	@SaturnColumn(description = "按钮描述")
	private String buttonDesc;

	/**
	 * Boxed Boolean stored as bit(1). Null, true and false are three distinct states, so callers
	 * must not unbox it without a null check.
	 */
	@ApiModelProperty(name = "system", value = "是否系统按钮")
	@Column(name = "system", nullable = true, columnDefinition = "bit(1) COMMENT '是否系统按钮'")
	@SaturnColumn(description = "是否系统按钮")
	private Boolean system;

	@ApiModelProperty(name = "effective", value = "是否有效")
	@Column(name = "effective", nullable = true, columnDefinition = "bit(1) COMMENT '是否有效'")
	@SaturnColumn(description = "是否有效")
	private Boolean effective;

	/**
	 * The audit fields are plain columns that nothing in this class fills, so whoever saves the
	 * button sets the times and accounts.
	 */
	@ApiModelProperty(name = "createTime", value = "创建时间")
	@Column(name = "create_time", nullable = true, columnDefinition = "datetime COMMENT '创建时间'")
	@SaturnColumn(description = "创建时间")
	private Date createTime;

	@ApiModelProperty(name = "createAccount", value = "创建人")
	@Column(name = "create_account", nullable = true, columnDefinition = "varchar(255) COMMENT '创建人'")
	@SaturnColumn(description = "创建人")
	private String createAccount;

	@ApiModelProperty(name = "modifyTime", value = "修改时间")
	@Column(name = "modify_time", nullable = true, columnDefinition = "datetime COMMENT '修改时间'")
	@SaturnColumn(description = "修改时间")
	private Date modifyTime;

	@ApiModelProperty(name = "modifyAccount", value = "修改人")
	@Column(name = "modify_account", nullable = true, columnDefinition = "varchar(255) COMMENT '修改人'")
	@SaturnColumn(description = "修改人")
	private String modifyAccount;

	/**
	 * Many buttons may share one menu; a null competence_id leaves the button without a menu.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "competence_id", nullable = true, columnDefinition = "varchar(255) COMMENT '按钮所在菜单'")
	@SaturnColumn(description = "按钮所在菜单")
	private CompetenceEntity topCompetence;

	/**
	 * Owning side of the button-competence link. Adding or removing entries here is what changes
	 * rows in engine_button_competence_mapping; CompetenceEntity.buttons only mirrors it.
	 */
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "engine_button_competence_mapping", joinColumns = @JoinColumn(name = "button_id"), inverseJoinColumns = @JoinColumn(name = "competence_id"))
	@SaturnColumn(description = "按钮涉及的接口功能")
	private Set<CompetenceEntity> competences;

	/**
	 * Changes to this set alone are not saved; update RoleEntity.buttons to grant or revoke a
	 * button for a role.
	 */
	@ManyToMany(fetch = FetchType.LAZY, mappedBy = "buttons")
	@SaturnColumn(description = "按钮绑定的角色")
	private Set<RoleEntity> roles;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getButtonDesc() {
		return buttonDesc;
	}

	public void setButtonDesc(String buttonDesc) {
		this.buttonDesc = buttonDesc;
	}

	public Boolean getSystem() {
		return system;
	}

	public void setSystem(Boolean system) {
		this.system = system;
	}

	public Boolean getEffective() {
		return effective;
	}

	public void setEffective(Boolean effective) {
		this.effective = effective;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getCreateAccount() {
		return createAccount;
	}

	public void setCreateAccount(String createAccount) {
		this.createAccount = createAccount;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getModifyAccount() {
		return modifyAccount;
	}

	public void setModifyAccount(String modifyAccount) {
		this.modifyAccount = modifyAccount;
	}

	public CompetenceEntity getTopCompetence() {
		return topCompetence;
	}

	public void setTopCompetence(CompetenceEntity topCompetence) {
		this.topCompetence = topCompetence;
	}

	public Set<CompetenceEntity> getCompetences() {
		return competences;
	}

	public void setCompetences(Set<CompetenceEntity> competences) {
		this.competences = competences;
	}

	public Set<RoleEntity> getRoles() {
		return roles;
	}

	public void setRoles(Set<RoleEntity> roles) {
		this.roles = roles;
	}
}
