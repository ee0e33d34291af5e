/*
 * Maps a row of engine_form_layout: a layout file, given by relative path and file name, with an
 * integer layout type and a project. The many-to-one template link is the only mapped association,
 * and it is what ties the row's lifetime to its template.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Date;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * TemplateLayoutEntity
 */
@Entity
@Table(name = "engine_form_layout")
public class TemplateLayoutEntity extends UuidEntity {

	private static final long serialVersionUID = 12361007845519L;

	@Column(name = "create_time")
	private Date createTime;

	@Column(name = "relative_path")
	private String relativePath;

	@Column(name = "file_name")
	private String fileName;

	/**
	 * This is an Integer wrapper, so it may be null, and unboxing a null value into an int throws
	 * a NullPointerException.
	 */
	@Column(name = "layout_type")
	private Integer layoutType;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "template_id")
	// the template row itself is deleted by SQL (TemplateRepository.deleteByTemplateId)
	@OnDelete(action = OnDeleteAction.CASCADE)
	private TemplateEntity template;

	@Column(name = "project_name")
	private String projectName;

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

	public Integer getLayoutType() {
		return layoutType;
	}

	public void setLayoutType(Integer layoutType) {
		this.layoutType = layoutType;
	}

	public TemplateEntity getTemplate() {
		return template;
	}

	public void setTemplate(TemplateEntity template) {
		this.template = template;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
}
