/*
 * Maps one row of engine_form_template_item_excel through JPA. The row is a file record that holds
 * a template id, a template item id and a template group id, the stored file path and name, the
 * original uploaded name, the project, a creation date and item and group property names. The
 * annotations sit on the fields, so Hibernate reads and writes the fields directly, and the
 * getters and setters serve only Java callers. The template, item and group ids are plain String
 * columns, not mapped associations. Nothing in the mapping checks that they point at existing
 * rows, and nothing removes this row when those rows are deleted.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * TemplateItemExcelEntity
 */
@Entity
@Table(name = "engine_form_template_item_excel")
public class TemplateItemExcelEntity extends UuidEntity {

	/**
	 * Serialization version for the entity; changing it makes previously serialized instances
	 * unreadable.
	 */
	private static final long serialVersionUID = 1727871808258L;

	/**
	 * Stored as a raw id with no join, so a caller that needs the template must load it separately
	 * by this value.
	 */
	@Column(name = "template_id")
	private String templateId;

	@Column(name = "template_item_id")
	private String templateItemId;

	@Column(name = "file_path")
	private String filePath;

	@Column(name = "file_name")
	private String fileName;

	@Column(name = "original_file_name")
	private String originalFileName;

	@Column(name = "template_group_id")
	private String templateGroupId;

	@Column(name = "project_name")
	private String projectName;

	/**
	 * Nothing in the mapping stamps this value on save, so it stays null unless the caller sets it
	 * first.
	 */
	@Column(name = "create_date")
	private Date createDate;

	@Column(name = "item_property_name")
	private String itemPropertyName;

	@Column(name = "group_property_name")
	private String groupPropertyName;

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getTemplateItemId() {
		return templateItemId;
	}

	public void setTemplateItemId(String templateItemId) {
		this.templateItemId = templateItemId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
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

	public String getTemplateGroupId() {
		return templateGroupId;
	}

	public void setTemplateGroupId(String templateGroupId) {
		this.templateGroupId = templateGroupId;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getItemPropertyName() {
		return itemPropertyName;
	}

	public void setItemPropertyName(String itemPropertyName) {
		this.itemPropertyName = itemPropertyName;
	}

	public String getGroupPropertyName() {
		return groupPropertyName;
	}

	public void setGroupPropertyName(String groupPropertyName) {
		this.groupPropertyName = groupPropertyName;
	}
}
