/*
 * Maps one template import record: an identifying code, the uploaded file's original name, its
 * stored name and relative location, a description, the creator, whether it has been executed and
 * who executed it. The analyses of the import link to it from the analysis side, which owns the
 * foreign key.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Date;
import java.util.Set;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * TemplateMigrateImportEntity
 */
@Entity
@Table(name = "engine_form_template_import")
public class TemplateMigrateImportEntity extends UuidEntity {

	private static final long serialVersionUID = 26996021104645L;

	@Column(name = "code")
	private String code;

	/**
	 * Unlike the analysis time, this is not stamped automatically; the caller must set it before
	 * saving.
	 */
	@Column(name = "create_time")
	private Date createTime;

	/**
	 * This is a primitive boolean, so a new record starts as false, and a NULL in the column
	 * cannot be loaded into it. Hibernate uses field access here, so the get-style accessor name
	 * has no effect on the mapping.
	 */
	@Column(name = "executed")
	private boolean executed;

	@Column(name = "original_file_name")
	private String originalFileName;

	/**
	 * fileName and relativeLocal describe the stored copy, while originalFileName keeps the name
	 * as uploaded; they are separate columns and are set independently.
	 */
	@Column(name = "file_name")
	private String fileName;

	@Column(name = "relative_local")
	private String relativeLocal;

	@Column(name = "migrate_desc")
	private String migrateDesc;

	@Column(name = "creator")
	private String creator;

	@Column(name = "executor")
	private String executor;

	/**
	 * 这次导入的分析结果
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "templateMigrateImportEntity")
	private Set<TemplateMigrateImportAnalysisEntity> analysisEntities;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public boolean getExecuted() {
		return executed;
	}

	public void setExecuted(boolean executed) {
		this.executed = executed;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getRelativeLocal() {
		return relativeLocal;
	}

	public void setRelativeLocal(String relativeLocal) {
		this.relativeLocal = relativeLocal;
	}

	public String getMigrateDesc() {
		return migrateDesc;
	}

	public void setMigrateDesc(String migrateDesc) {
		this.migrateDesc = migrateDesc;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getExecutor() {
		return executor;
	}

	public void setExecutor(String executor) {
		this.executor = executor;
	}
}
