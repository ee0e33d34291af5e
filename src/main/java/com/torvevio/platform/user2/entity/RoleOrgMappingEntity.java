/*
 * Stores one grant of a role, identified by its plain code string rather than a foreign key, to
 * one organization. The unique index on role_code, org_id and tenant_code allows each role and
 * organization pair only once per tenant.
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
 * 角色与组织机构关联的基础类
 *
 */
@Entity
@ApiModel(value = "RoleOrgMappingEntity", description = "角色与组织机构的关联模型")
@Table(name = "engine_role_org_mapping", indexes = {@Index(columnList = "role_code , org_id, tenant_code", unique = true)})
public class RoleOrgMappingEntity extends TenantEntity {

	private static final long serialVersionUID = 5237870037393199631L;

	/**
	 * 角色编码
	 */
	@ApiModelProperty("角色编码")
	@SaturnColumn(description="角色编码")
	@Column(name = "role_code", nullable = false, columnDefinition = "varchar(64) COMMENT '角色编码'")
	private String roleCode;
	
	/**
	 * 组织编码
	 */
	@ApiModelProperty("组织机构编码")
	@SaturnColumn(description="组织机构编码")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "org_id", nullable = false, columnDefinition = "varchar(255) COMMENT '组织机构编码'")
	private OrganizationEntity org;

	public String getRoleCode() {
		return roleCode;
	}

	// Required and limited to 64 characters by the column definition; nothing here checks that a
	// role with this code exists.
	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public OrganizationEntity getOrg() {
		return org;
	}

	// org_id is not null, so an organization must be set before saving.
	public void setOrg(OrganizationEntity org) {
		this.org = org;
	}
}
