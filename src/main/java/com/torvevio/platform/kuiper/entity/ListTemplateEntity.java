/*
 * Maps a list template row in engine_form_list_template. Code, name and cversion describe it, and
 * defaultVersion flags a row as a default version. It also holds status, data source, file
 * location, creator and timestamps. No rule in the class links defaultVersion across rows that
 * share a code.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * ListTemplateEntity
 */
@Entity
@Table(name = "engine_form_list_template")
public class ListTemplateEntity extends UuidEntity {

	private static final long serialVersionUID = 668353986334L;

	/**
	 * tstatus and dataSource are Integer codes that this class does not interpret. Both may be
	 * null, unlike the primitive defaultVersion.
	 */
	@Column(name = "tstatus")
	private Integer tstatus;

	@Column(name = "file_name")
	private String fileName;

	/**
	 * The relative path and file name are separate columns, and the class never joins them.
	 */
	@Column(name = "relative_path")
	private String relativePath;

	@Column(name = "creator")
	private String creator;

	@Column(name = "project_name")
	private String projectName;

	/**
	 * A primitive boolean: it is false on a new object, and a NULL column cannot be loaded into
	 * it. The getter is getDefaultVersion, not isDefaultVersion.
	 */
	@Column(name = "default_version")
	private boolean defaultVersion;

	@Column(name = "modify_time")
	private Date modifyTime;

	@Column(name = "data_source")
	private Integer dataSource;

	@Column(name = "create_time")
	private Date createTime;

	/**
	 * Stored as text, so string order puts "10" before "9". Picking the latest version needs
	 * parsing.
	 */
	@Column(name = "cversion")
	private String cversion;

	@Column(name = "code")
	private String code;

	@Column(name = "name")
	private String name;

	public Integer getTstatus() {
		return tstatus;
	}

	public void setTstatus(Integer tstatus) {
		this.tstatus = tstatus;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public boolean getDefaultVersion() {
		return defaultVersion;
	}

	public void setDefaultVersion(boolean defaultVersion) {
		this.defaultVersion = defaultVersion;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public Integer getDataSource() {
		return dataSource;
	}

	public void setDataSource(Integer dataSource) {
		this.dataSource = dataSource;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getCversion() {
		return cversion;
	}

	public void setCversion(String cversion) {
		this.cversion = cversion;
	}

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
