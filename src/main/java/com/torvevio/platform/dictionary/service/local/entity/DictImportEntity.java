/*
 * JPA entity for table engine_dict_import, with one row per uploaded import file. It records where
 * the file is stored and under which names, whether, when and by whom it was executed, an integer
 * result, and a link to a DictImportDetailEntity row. This entity owns the one-to-one link through
 * its detail_id column, so setting detail here is what persists the relation. Id and operator
 * columns come from UuidOpEntity.
 */
package com.torvevio.platform.dictionary.service.local.entity;

import com.torvevio.platform.common.entity.UuidOpEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@ApiModel("迁入文件保存实体")
@Entity
@Table(name = "engine_dict_import")
public class DictImportEntity extends UuidOpEntity {

	private static final long serialVersionUID = -8697671481644379875L;

	/**
	 * relativeLocal is non-null, so a storage path must be known when the upload record is first
	 * saved.
	 */
	@Column(name = "relative_local", length = 255, nullable = false, columnDefinition = "varchar(255) COMMENT '文件在本地存储路径'")
	@ApiModelProperty(name = "relativeLocal", value = "文件在本地存储路径", required = true)
	@SaturnColumn(description = "文件在本地存储路径")
	private String relativeLocal;

	/**
	 * The unique constraint makes a second row with the same stored file name fail on insert, so
	 * each upload needs a distinct renamed name.
	 */
	@ApiModelProperty(name = "fileName", value = "重命名后的文件名字", required = true)
	@Column(name = "file_name", nullable = false, unique = true, columnDefinition = "varchar(255) COMMENT '重命名后的文件名字'")
	@SaturnColumn(description = "重命名后的文件名字")
	private String fileName;

	/**
	 * Unlike fileName, the original name may be null and has no uniqueness rule.
	 */
	@Column(name = "original_file_name", length = 255, columnDefinition = "varchar(255) COMMENT '上传文件原名'")
	@ApiModelProperty(name = "originalFileName", value = "上传文件原名")
	@SaturnColumn(description = "上传文件原名")
	private String originalFileName;

	/**
	 * executed is non-null, so an upload that has not run yet must still store an explicit false.
	 */
	@Column(name = "executed", nullable = false, columnDefinition = "bit(1) COMMENT '本次任务是否最终执行,true:已执行，false：未执行'")
	@ApiModelProperty(name = "executed", value = "本次任务是否最终执行,true:已执行，false：未执行", required = true)
	@SaturnColumn(description = "本次任务是否最终执行,true:已执行，false：未执行")
	private Boolean executed;

	/**
	 * executor, executeTime and executeResult are nullable, so a record can exist before any
	 * execution has filled them.
	 */
	@Column(name = "executor", columnDefinition = "varchar(255) COMMENT '任务执行人'")
	@ApiModelProperty(name = "executor", value = "任务执行人")
	@SaturnColumn(description = "任务执行人")
	private String executor;

	@Column(name = "execute_time", columnDefinition = "datetime COMMENT '执行时间'")
	@ApiModelProperty(name = "executeTime", value = "执行时间")
	@SaturnColumn(description = "执行时间")
	private Date executeTime;

	@ApiModelProperty("执行结果，1：成功，0：失败")
	@SaturnColumn(description = "执行结果，1：成功，0：失败")
	@Column(name = "execute_result", columnDefinition = "int(11) COMMENT '执行结果，1：成功，0：失败'")
	private Integer executeResult;

	/**
	 * detail_id is stored as varchar(255) and holds the detail row's id. Because of the lazy
	 * fetch, getDetail may return an uninitialized proxy that needs an open persistence context to
	 * read.
	 */
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "detail_id", columnDefinition = "varchar(255) COMMENT '导入明细'")
	@SaturnColumn(description = "导入明细")
	private DictImportDetailEntity detail;

	public String getRelativeLocal() {
		return this.relativeLocal;
	}

	public void setRelativeLocal(String relativeLocal) {
		this.relativeLocal = relativeLocal;
	}

	public String getFileName() {
		return this.fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getOriginalFileName() {
		return this.originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public Boolean getExecuted() {
		return this.executed;
	}

	public void setExecuted(Boolean executed) {
		this.executed = executed;
	}

	public String getExecutor() {
		return this.executor;
	}

	public void setExecutor(String executor) {
		this.executor = executor;
	}

	public Date getExecuteTime() {
		return this.executeTime;
	}

	public void setExecuteTime(Date executeTime) {
		this.executeTime = executeTime;
	}

	public DictImportDetailEntity getDetail() {
		return this.detail;
	}

	public void setDetail(DictImportDetailEntity detail) {
		this.detail = detail;
	}

	public Integer getExecuteResult() {
		return this.executeResult;
	}

	public void setExecuteResult(Integer executeResult) {
		this.executeResult = executeResult;
	}
}
