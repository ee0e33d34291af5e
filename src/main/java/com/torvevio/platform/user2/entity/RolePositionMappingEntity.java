/*
 * Stores one grant of a role, kept as a plain code string, to one position. Because of the unique
 * index on role_code, position_id and tenant_code, each role can be tied to a given position at
 * most once per tenant.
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
 * 角色与岗位关联的基础类
 *
 */
@Entity
@ApiModel(value = "RolePositionMappingEntity", description = "角色与岗位关联模型")
@Table(name = "engine_role_position_mapping", indexes = {@Index(columnList = "role_code , position_id, tenant_code", unique = true)})
public class RolePositionMappingEntity extends TenantEntity {

	private static final long serialVersionUID = 3168525731382051580L;

	/**
	 * 角色编码
	 */
	@ApiModelProperty("角色编码")
	@SaturnColumn(description="角色编码")
	@Column(name = "role_code", nullable = false, columnDefinition = "varchar(64) COMMENT '角色编码'")
	private String roleCode;
	
	/**
	 * 岗位
	 */
	@SaturnColumn(description="岗位的唯一编号")
	@ApiModelProperty(name = "positionCode", value = "岗位的唯一编号", required = true)
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "position_id", nullable = false, columnDefinition = "varchar(255) COMMENT '岗位的唯一编号'")
	private PositionEntity position;

	public String getRoleCode() {
		return roleCode;
	}

	// Required, at most 64 characters; no lookup here ties it to an existing role.
	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public PositionEntity getPosition() {
		return position;
	}

	// Sets position_id, which may not be null, so a position is needed before the row is saved.
	public void setPosition(PositionEntity position) {
		this.position = position;
	}

}
