/*
 * Maps a tenant-scoped position level to table engine_position_level, with a required code and
 * name. The unique index on tenant_code plus code lets two tenants reuse a code but stops one
 * tenant from holding it twice. Name has no such index, so duplicate names are allowed.
 */
package com.torvevio.platform.user2.entity;

import com.torvevio.platform.common.entity.TenantEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * 职位级别
 */
@ApiModel(value = "PositionLevelEntity", description = "职位级别")
@Entity
@Table(name = "engine_position_level", indexes = {@Index(columnList = "tenant_code,code", unique = true)})
public class PositionLevelEntity extends TenantEntity {

	private static final long serialVersionUID = -4528317043972751185L;

	// Up to 128 characters and never null in the schema; inserting a second row with the same code
	// in one tenant fails on the unique index.
	@ApiModelProperty(name = "code", value = "职位级别编码")
	@Column(name = "code", length = 128, nullable = false, columnDefinition = "varchar(128) COMMENT '职位级别编码'")
	@SaturnColumn(description = "职位级别编码")
	private String code;

	@ApiModelProperty(name = "name", value = "职位级别名称")
	@Column(name = "name", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '职位级别名称'")
	@SaturnColumn(description = "职位级别名称")
	private String name;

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
}
