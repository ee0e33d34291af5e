/*
 * Stores one grant of a role, held as a plain code string, to one position level. The unique index
 * on role_code, position_level_id and tenant_code keeps at most one such row per pair within a
 * tenant, so saving a duplicate fails in the database.
 */
package com.torvevio.platform.user2.entity;

import com.torvevio.platform.common.entity.TenantEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 角色与职位级别关联的基础类
 *
 */
@Entity
@ApiModel(value = "RolePositionLevelMappingEntity", description = "角色与职位级别的关联模型")
@Table(name = "engine_role_position_level_mapping", indexes = {@Index(columnList = "role_code , position_level_id, tenant_code", unique = true)})
public class RolePositionLevelMappingEntity extends TenantEntity {

	private static final long serialVersionUID = -3194398970444778651L;

	/**
	 * 角色编码
	 */
	@ApiModelProperty("角色编码")
	@SaturnColumn(description="角色编码")
	@Column(name = "role_code", nullable = false, columnDefinition = "varchar(64) COMMENT '角色编码'")
	private String roleCode;
	
	/**
	 * 职位级别
	 */
	@SaturnColumn(description="职位级别的编号")
	@ApiModelProperty(name = "positionLevel", value = "职位级别的编号", required = true)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "position_level_id", nullable = false, columnDefinition = "varchar(255) COMMENT '职位级别的编号'")
	private PositionLevelEntity positionLevel;

	public String getRoleCode() {
		return roleCode;
	}

	// Required and up to 64 characters long; it is not checked against any role table here.
	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public PositionLevelEntity getPositionLevel() {
		return positionLevel;
	}

	// position_level_id is not null, so a level must be set before saving; it loads lazily when
	// read.
	public void setPositionLevel(PositionLevelEntity positionLevel) {
		this.positionLevel = positionLevel;
	}
}
