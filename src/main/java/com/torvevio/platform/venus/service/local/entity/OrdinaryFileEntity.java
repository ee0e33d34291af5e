/*
 * JPA entity, mapped to the engine_file table, that records one stored file: the unique renamed
 * name, the name before renaming, the relative storage directory, the type string, an optional
 * expiry cutoff, a creation time and an owning application. It inherits its identifier from
 * UuidEntity and has no behaviour beyond plain accessors. The table indexes (file_name,
 * relative_local) and effective_date, so lookups by name or name plus directory, and range scans
 * by expiry date, can use an index.
 */
package com.torvevio.platform.venus.service.local.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * 普通文件附件，图片附件的记录信息
 */
// @formatter:off
@ApiModel(value="OrdinaryFileEntity", description="普通文件附件、图片附件的记录信息")
@Entity
@Table(name = "engine_file", indexes = {
		@Index(columnList="file_name , relative_local"),
		@Index(columnList="effective_date")
})
@org.hibernate.annotations.Table(appliesTo = "engine_file", comment = "普通文件附件、图片附件的记录信息")
// @formatter:on
public class OrdinaryFileEntity extends UuidEntity {

	// Changing this value makes previously serialized instances fail to deserialize into this
	// class.
	private static final long serialVersionUID = -5037551559571438647L;

	@ApiModelProperty(name = "commitUser", value = "文件的上传者", required = false)
	@Column(name = "commit_user", length = 64, nullable = true, columnDefinition = "varchar(64) COMMENT '文件的上传者'")
	@SaturnColumn(description = "文件的上传者")
	private String commitUser;

	// Declared unique, so persisting or updating a second row with the same renamed name fails
	// with a constraint violation. It is also the leading column of the composite index, which
	// lets queries filtering on file_name alone use that index.
	@ApiModelProperty(name = "fileName", value = "重命名后的文件名字", required = false)
	@Column(name = "file_name", nullable = true, unique = true, columnDefinition = "varchar(255) COMMENT '重命名后的文件名字'")
	@SaturnColumn(description = "重命名后的文件名字")
	private String fileName;

	@ApiModelProperty(name = "originalFileName", value = "重命名前的文件名字", required = false)
	@Column(name = "original_name", nullable = true, columnDefinition = "varchar(255) COMMENT '重命名前的文件名字'")
	@SaturnColumn(description = "重命名前的文件名字")
	private String originalFileName;

	// Second column of the (file_name, relative_local) index. The value is relative, so a full
	// path must be built by combining it with a base directory elsewhere.
	@ApiModelProperty(name = "relativeLocal", value = "文件在本地的存储目录（相对位置，不包括）", required = false)
	@Column(name = "relative_local", nullable = true, columnDefinition = "varchar(255) COMMENT '文件在本地的存储目录（相对位置，不包括）'")
	@SaturnColumn(description = "文件在本地的存储目录")
	private String relativeLocal;

	@ApiModelProperty(name = "prefix", value = "文件的扩展类型，例如：png、gif、jpg等", required = false)
	@Column(name = "prefix", nullable = true, length = 32, columnDefinition = "varchar(32) COMMENT '文件的扩展类型，例如：png、gif、jpg等'")
	@SaturnColumn(description = "文件的扩展类型")
	private String prefix;

	// Nullable, so a row may have no expiry cutoff at all. The separate index on this column
	// serves queries that compare or sort by expiry date.
	@ApiModelProperty(name = "effectiveDate", value = "文件有效期截止", required = false)
	@Column(name = "effective_date", nullable = true, columnDefinition = "datetime COMMENT '文件有效期截止，默认为3999-01-01 00:00:00'")
	@SaturnColumn(description = "文件有效期截止")
	private Date effectiveDate;

	// Set when the object is constructed, so a new entity carries its instantiation time without
	// any setter call. When a row is loaded, JPA replaces it with the stored value. The column is
	// not nullable, so setting null here makes the insert fail.
	@ApiModelProperty(name = "createDate", value = "创建时间", required = true)
	@Column(name = "create_date", nullable = false, columnDefinition = "datetime COMMENT '创建时间'")
	@SaturnColumn(description = "创建时间")
	private Date createDate = new Date();

	// Scopes the row to one application (nebula.appName); the venus lookups and the expiry query
	// filter on it.
	@ApiModelProperty(name = "projectName", value = "所属应用名称", required = false)
	@Column(name = "project_name", nullable = true, length = 128, columnDefinition = "varchar(128) COMMENT '所属应用名称'")
	@SaturnColumn(description = "所属应用名称")
	private String projectName;

	public String getCommitUser() {
		return commitUser;
	}

	public void setCommitUser(String commitUser) {
		this.commitUser = commitUser;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public Date getCreateDate() {
		return createDate;
	}

	// Overwrites the construction-time default; call it before persisting if the creation time
	// must differ from when the object was built.
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getRelativeLocal() {
		return relativeLocal;
	}

	public void setRelativeLocal(String relativeLocal) {
		this.relativeLocal = relativeLocal;
	}

	public Date getEffectiveDate() {
		return effectiveDate;
	}

	// Passing null clears the cutoff, which the column allows.
	public void setEffectiveDate(Date effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
}
