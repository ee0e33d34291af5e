/*
 * JPA entity for table engine_dict_import_detail, holding the counts and log text of one import
 * execution. It is the inverse side of a one-to-one link: the foreign key detail_id sits in
 * engine_dict_import and belongs to DictImportEntity.detail. The link is therefore stored by
 * setting it on that entity, not here. The accessors for the dictImport field are named
 * getMigrateImport and setMigrateImport.
 */
package com.torvevio.platform.dictionary.service.local.entity;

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
@ApiModel("迁入文件执行明细实体")
@Table(name = "engine_dict_import_detail")
public class DictImportDetailEntity extends UuidEntity {

	private static final long serialVersionUID = 8966530736184199607L;

	@ApiModelProperty("导入记录")
	@SaturnColumn(description = "导入记录")
	@OneToOne(fetch = FetchType.LAZY, mappedBy = "detail")
	private DictImportEntity dictImport;

	/**
	 * The four count columns are declared non-null, so each must hold a value, zero included,
	 * before the row is inserted.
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

	@ApiModelProperty("总条数")
	@SaturnColumn(description = "总条数")
	@Column(name = "total_count", nullable = false, columnDefinition = "int(11) COMMENT '总条数'")
	private Integer totalCount;

	@ApiModelProperty("执行日志")
	@SaturnColumn(description = "执行日志")
	@Column(name = "execute_log", nullable = false, columnDefinition = "varchar(4096) COMMENT '执行日志'")
	private String executeLog;

	public DictImportEntity getMigrateImport() {
		return this.dictImport;
	}

	public void setMigrateImport(DictImportEntity migrateImport) {
		this.dictImport = migrateImport;
	}

	public Integer getCreateCount() {
		return this.createCount;
	}

	public void setCreateCount(Integer createCount) {
		this.createCount = createCount;
	}

	public Integer getUpdateCount() {
		return this.updateCount;
	}

	public void setUpdateCount(Integer updateCount) {
		this.updateCount = updateCount;
	}

	public Integer getTotalCount() {
		return this.totalCount;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}

	public String getExecuteLog() {
		return this.executeLog;
	}

	public void setExecuteLog(String executeLog) {
		this.executeLog = executeLog;
	}

	public Integer getIgnoreCount() {
		return this.ignoreCount;
	}

	public void setIgnoreCount(Integer ignoreCount) {
		this.ignoreCount = ignoreCount;
	}
}
