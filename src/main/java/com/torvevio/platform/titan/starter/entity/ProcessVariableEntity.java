/*
 * Maps a named string variable attached to a source id in engine_process_variable. A table-level
 * unique constraint on source_id and name allows at most one row per variable name per source.
 * Changing a variable therefore means loading and updating that row, because inserting a second
 * row with the same pair is rejected by the database. Values are plain strings of at most 255
 * characters and are mapped not null, so callers convert other types to text and cannot store an
 * absent value as null.
 */
package com.torvevio.platform.titan.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * 流程变量，资源ID与变量名唯一
 */
@Entity
@Table(name = "engine_process_variable", uniqueConstraints = { @UniqueConstraint(columnNames = { "source_id", "name" }) })
@ApiModel(value = "ProcessVariableEntity", description = "流程变量")
@org.hibernate.annotations.Table(appliesTo = "engine_process_variable", comment = "流程变量")
public class ProcessVariableEntity extends UuidEntity {

	private static final long serialVersionUID = -7497094955266321624L;

	/**
	 * 资源ID
	 */
	@ApiModelProperty(name = "sourceId", value = "资源ID", required = true)
	@Column(name = "source_id", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '资源ID'")
	@SaturnColumn(description = "资源ID")
	private String sourceId;

	/**
	 * 变量名
	 */
	@ApiModelProperty(name = "name", value = "变量名", required = true)
	@Column(name = "name", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '变量名'")
	@SaturnColumn(description = "变量名")
	private String name;

	/**
	 * 变量值
	 */
	@ApiModelProperty(name = "value", value = "变量值", required = true)
	@Column(name = "value", nullable = false, columnDefinition = "varchar(255) COMMENT '变量值'")
	@SaturnColumn(description = "变量值")
	private String value;

	/**
	 * 创建时间
	 */
	@ApiModelProperty(name = "createTime", value = "创建时间", required = true)
	@Column(name = "create_time", nullable = false, columnDefinition = "datetime(3) COMMENT '创建时间'")
	@SaturnColumn(description = "创建时间")
	private Date createTime;

	/**
	 * 最后更新时间
	 */
	@ApiModelProperty(name = "modifyTime", value = "最后修改时间", required = true)
	@Column(name = "modify_time", nullable = false, columnDefinition = "datetime(3) COMMENT '最后修改时间'")
	@SaturnColumn(description = "最后修改时间")
	private Date modifyTime;
	
	@ApiModelProperty("项目名")
	@SaturnColumn(description = "项目名")
	@Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' COMMENT '项目名'")
	private String projectName;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	// Up to 64 characters; together with name it forms the unique key. For example, source "A" may
	// hold "x" and "y", but only one "x".
	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	// Returned exactly as stored. No type conversion happens in this class.
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	// Must be set by the caller on every update, since nothing here fills it.
	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}
}
