/*
 * Maps the result summary of one migration import to engine_core_migrate_import_detail. It records
 * counts of records created, updated, ignored and in total, an execution log, and the project
 * name. It is linked one-to-one with MigrateImportEntity, which owns the relationship through its
 * detail field, so this side only reads that link. Otherwise the class is getters and setters over
 * the mapped fields.
 */
package com.torvevio.platform.core.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@ApiModel("迁入文件保存实体")
@Table(name = "engine_core_migrate_import_detail")
@org.hibernate.annotations.Table(appliesTo = "engine_core_migrate_import_detail", comment = "核心模块数据的导出导入详情")
public class MigrateImportDetailEntity extends UuidEntity {
	private static final long serialVersionUID = 5059647359349063896L;

	/**
	 * mappedBy makes this the inverse side: the foreign key is written from
	 * MigrateImportEntity.detail, so setting only this field does not persist the link.
	 */
	@ApiModelProperty("导入记录")
	@SaturnColumn(description = "导入记录")
	@OneToOne(fetch = FetchType.LAZY, mappedBy = "detail")
	private MigrateImportEntity migrateImport;

	/**
	 * All four count columns are NOT NULL, so each must be set before saving, including when the
	 * count is zero.
	 */
	@ApiModelProperty("新增的条数")
	@SaturnColumn(description = "新增的条数")
	@Column(name = "create_count", nullable = false, columnDefinition = "int(11) COMMENT '新增的条数'")
	private Integer createCount;

	@ApiModelProperty("更新的条数")
	@SaturnColumn(description = "更新的条数")
	@Column(name = "update_count", nullable = false, columnDefinition = "int(11) COMMENT '更新的条数'")
	private Integer updateCount;

	@ApiModelProperty("忽略的条数")
	@SaturnColumn(description = "忽略的条数")
	@Column(name = "ignore_count", nullable = false, columnDefinition = "int(11) COMMENT '忽略的条数'")
	private Integer ignoreCount;

	/**
	 * Stored as its own value; nothing in this class derives it from the other three counts.
	 */
	@ApiModelProperty("总条数")
	@SaturnColumn(description = "总条数")
	@Column(name = "total_count", nullable = false, columnDefinition = "int(11) COMMENT '总条数'")
	private Integer totalCount;

	/**
	 * Required, and a log longer than 4096 characters will not fit.
	 */
	@ApiModelProperty("执行日志")
	@SaturnColumn(description = "执行日志")
	@Column(name = "execute_log", nullable = false, columnDefinition = "varchar(4096) COMMENT '执行日志'")
	private String executeLog;
	
	/**
	 * Required column whose DDL default is an empty string.
	 */
	@Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' comment '工程名'")
	@SaturnColumn(description = "工程名")
	private String projectName;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public MigrateImportEntity getMigrateImport() {
		return migrateImport;
	}

	public void setMigrateImport(MigrateImportEntity migrateImport) {
		this.migrateImport = migrateImport;
	}

	public Integer getCreateCount() {
		return createCount;
	}

	public void setCreateCount(Integer createCount) {
		this.createCount = createCount;
	}

	public Integer getUpdateCount() {
		return updateCount;
	}

	public void setUpdateCount(Integer updateCount) {
		this.updateCount = updateCount;
	}

	public Integer getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}

	public String getExecuteLog() {
		return executeLog;
	}

	public void setExecuteLog(String executeLog) {
		this.executeLog = executeLog;
	}

	public Integer getIgnoreCount() {
		return ignoreCount;
	}

	public void setIgnoreCount(Integer ignoreCount) {
		this.ignoreCount = ignoreCount;
	}
}
