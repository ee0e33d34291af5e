/*
 * Maps one attribute rule inside a visibility set: an attribute name, a controller id, a
 * visibility type, a nullable flag and a layout type, tagged with the project. It is the owning
 * side of the attributes collection in TemplateVisibilityEntity.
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
 * TemplateVisibilityAttributesEntity
 */
@Entity
@Table(name = "engine_form_template_visibility_attributes")
public class TemplateVisibilityAttributesEntity extends UuidEntity {

	private static final long serialVersionUID = 1199759597913L;

	/**
	 * Setting this field is what stores template_visibility_id; adding the entity to the parent's
	 * attributes set alone writes nothing. No delete cascade is declared.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "template_visibility_id")
	private TemplateVisibilityEntity templateVisibility;

	/**
	 * This is a primitive int, so it defaults to 0 on new instances, and a NULL column value
	 * cannot be loaded into it.
	 */
	@Column(name = "visibility_type")
	private int visibilityType;

	@Column(name = "project_name")
	private String projectName;

	@Column(name = "attribute_name")
	private String attributeName;

	@Column(name = "controller_id")
	private String controllerId;

	/**
	 * This is a wrapper, so null stays distinct from false, and unboxing null throws.
	 */
	@Column(name = "nullable")
	private Boolean nullable;

	/**
	 * This is an Integer, so unlike the int visibilityType it may be null.
	 */
	@Column(name = "layout_type")
	private Integer layoutType;

	public TemplateVisibilityEntity getTemplateVisibility() {
		return templateVisibility;
	}

	public void setTemplateVisibility(TemplateVisibilityEntity templateVisibility) {
		this.templateVisibility = templateVisibility;
	}

	public int getVisibilityType() {
		return visibilityType;
	}

	public void setVisibilityType(int visibilityType) {
		this.visibilityType = visibilityType;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getControllerId() {
		return controllerId;
	}

	public void setControllerId(String controllerId) {
		this.controllerId = controllerId;
	}

	public Boolean getNullable() {
		return nullable;
	}

	public void setNullable(Boolean nullable) {
		this.nullable = nullable;
	}

	public Integer getLayoutType() {
		return layoutType;
	}

	public void setLayoutType(Integer layoutType) {
		this.layoutType = layoutType;
	}
}
