/*
 * Maps engine_form_from_details_import, a row that ties an uploaded file (stored name, relative
 * path and original name) to a button code and a list template code and version within a project.
 * It has no behaviour and no relations; every link is a plain string.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * FromDetailsImportEntity
 */
@Entity
@Table(name = "engine_form_from_details_import")
public class FromDetailsImportEntity extends UuidEntity {

	private static final long serialVersionUID = 11448987519982L;

	@Column(name = "button_code")
	private String buttonCode;

	/**
	 * Queries must use the property names listTempleteCode and listTempleteVersion exactly as
	 * spelled.
	 */
	@Column(name = "list_templete_code")
	private String listTempleteCode;

	@Column(name = "list_templete_version")
	private String listTempleteVersion;

	@Column(name = "file_name")
	private String fileName;

	/**
	 * The path and the stored file name are separate columns, and nothing here joins them.
	 */
	@Column(name = "relative_path")
	private String relativePath;

	/**
	 * Spelled originalFilename with a lowercase n, unlike originalFileName in the import box
	 * entity. Property-based queries must use this spelling.
	 */
	@Column(name = "original_filename")
	private String originalFilename;

	@Column(name = "project_name")
	private String projectName;

	public String getButtonCode() {
		return buttonCode;
	}

	public void setButtonCode(String buttonCode) {
		this.buttonCode = buttonCode;
	}

	public String getListTempleteCode() {
		return listTempleteCode;
	}

	public void setListTempleteCode(String listTempleteCode) {
		this.listTempleteCode = listTempleteCode;
	}

	public String getListTempleteVersion() {
		return listTempleteVersion;
	}

	public void setListTempleteVersion(String listTempleteVersion) {
		this.listTempleteVersion = listTempleteVersion;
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

	public String getOriginalFilename() {
		return originalFilename;
	}

	public void setOriginalFilename(String originalFilename) {
		this.originalFilename = originalFilename;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
}
