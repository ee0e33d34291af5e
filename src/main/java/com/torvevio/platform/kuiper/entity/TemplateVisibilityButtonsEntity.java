/*
 * Maps one button rule inside a visibility set: a controller id, a layout type and a visible
 * value, tagged with the project. It is the owning side of the buttons collection in
 * TemplateVisibilityEntity.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * TemplateVisibilityButtonsEntity
 */
@Entity
@Table(name = "engine_form_template_visibility_buttons")
public class TemplateVisibilityButtonsEntity extends UuidEntity {

	private static final long serialVersionUID = 27233835516661L;

	/**
	 * This field writes template_visibility_id. The parent's buttons set is the inverse side, so
	 * changes made only to that set are not persisted.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "template_visibility_id")
	private TemplateVisibilityEntity templateVisibility;

	@Column(name = "project_name")
	private String projectName;

	@Column(name = "layout_type")
	private Integer layoutType;

	@Column(name = "controller_id")
	private String controllerId;

	/**
	 * This is stored as a string, not a boolean, and the mapping places no limit on the values it
	 * may hold.
	 */
	@Column(name = "visible")
	private String visible;

	public TemplateVisibilityEntity getTemplateVisibility() {
		return templateVisibility;
	}

	public void setTemplateVisibility(TemplateVisibilityEntity templateVisibility) {
		this.templateVisibility = templateVisibility;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public Integer getLayoutType() {
		return layoutType;
	}

	public void setLayoutType(Integer layoutType) {
		this.layoutType = layoutType;
	}

	public String getControllerId() {
		return controllerId;
	}

	public void setControllerId(String controllerId) {
		this.controllerId = controllerId;
	}

	public String getVisible() {
		return visible;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}
}
