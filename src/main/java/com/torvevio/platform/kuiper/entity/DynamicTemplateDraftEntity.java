/*
 * Maps one row of engine_form_dynamic_template_draft to a JPA entity that has only getters and
 * setters. No identifier is declared here, so the key comes from UuidEntity. Every other column is
 * a nullable String or Date. Code, name and cversion are independent strings, so nothing in the
 * class ties a draft to a template row or orders its versions.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * DynamicTemplateDraftEntity
 */
@Entity
@Table(name = "engine_form_dynamic_template_draft")
public class DynamicTemplateDraftEntity extends UuidEntity {

	/**
	 * Keeps serialized copies readable after the class changes. Changing the value makes
	 * previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 31319753490300L;

	@Column(name = "create_time")
	private Date createTime;

	@Column(name = "modify_time")
	private Date modifyTime;

	@Column(name = "file_code")
	private String fileCode;

	@Column(name = "file_name")
	private String fileName;

	@Column(name = "project_name")
	private String projectName;

	@Column(name = "table_name")
	private String tableName;

	@Column(name = "name")
	private String name;

	@Column(name = "code")
	private String code;

	/**
	 * Held as text, so versions compare as strings: "10" sorts before "9".
	 */
	@Column(name = "cversion")
	private String cversion;

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getFileCode() {
		return fileCode;
	}

	public void setFileCode(String fileCode) {
		this.fileCode = fileCode;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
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

	public String getCversion() {
		return cversion;
	}

	public void setCversion(String cversion) {
		this.cversion = cversion;
	}
}
