/*
 * Maps a style record: a style file, given by relative path and file name, with a name, a code, a
 * style type, a project and two integer fields. The mapping links it to no template, so it is
 * found by its own columns.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * TemplateStyleEntity
 */
@Entity
@Table(name = "engine_form_template_style")
public class TemplateStyleEntity extends UuidEntity {

	private static final long serialVersionUID = 22445703409379L;

	/**
	 * Nothing in the mapping stamps this value; it stays null unless set before saving.
	 */
	@Column(name = "create_time")
	private Date createTime;

	@Column(name = "relative_path")
	private String relativePath;

	@Column(name = "file_name")
	private String fileName;

	@Column(name = "style_type")
	private String styleType;

	/**
	 * systemStyle and tstatus are primitive ints. A new record starts at 0 for both, and a NULL in
	 * either column cannot be loaded into the field.
	 */
	@Column(name = "system_style")
	private int systemStyle;

	@Column(name = "tstatus")
	private int tstatus;

	@Column(name = "project_name")
	private String projectName;

	@Column(name = "name")
	private String name;

	/**
	 * name and code are plain columns; the mapping declares no uniqueness on either, so duplicates
	 * are possible unless the schema forbids them.
	 */
	@Column(name = "code")
	private String code;

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getStyleType() {
		return styleType;
	}

	public void setStyleType(String styleType) {
		this.styleType = styleType;
	}

	public int getSystemStyle() {
		return systemStyle;
	}

	public void setSystemStyle(int systemStyle) {
		this.systemStyle = systemStyle;
	}

	public int getTstatus() {
		return tstatus;
	}

	public void setTstatus(int tstatus) {
		this.tstatus = tstatus;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
