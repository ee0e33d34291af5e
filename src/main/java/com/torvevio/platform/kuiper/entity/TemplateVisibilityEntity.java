/*
 * Maps a named visibility set for one template: whether it may be deleted, its creation time and
 * project, and the attribute and button rules that belong to it. The attribute and button
 * collections are inverse sides, filled from each child row's templateVisibility field. Neither
 * collection cascades, so each child must be saved on its own with that field set.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Date;
import java.util.Set;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * TemplateVisibilityEntity
 */
@Entity
@Table(name = "engine_form_template_visibility")
public class TemplateVisibilityEntity extends UuidEntity {

	private static final long serialVersionUID = 4231978781289L;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "template_id")
	private TemplateEntity template;

	/**
	 * The set is null on a new instance until it is assigned or loaded. Because it is lazy, it can
	 * only be read while the session that loaded it is open; the buttons set follows the same
	 * rule.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "templateVisibility")
	private Set<TemplateVisibilityAttributesEntity> attributes;

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "templateVisibility")
	private Set<TemplateVisibilityButtonsEntity> buttons;

	/**
	 * This is a primitive boolean, so it is false on new instances, and a NULL column value cannot
	 * be loaded into it.
	 */
	@Column(name = "can_delete")
	private boolean canDelete;

	@Column(name = "create_time")
	private Date createTime;

	@Column(name = "visibility_name")
	private String visibilityName;

	@Column(name = "project_name")
	private String projectName;

	public TemplateEntity getTemplate() {
		return template;
	}

	public void setTemplate(TemplateEntity template) {
		this.template = template;
	}

	public Set<TemplateVisibilityAttributesEntity> getAttributes() {
		return attributes;
	}

	public void setAttributes(Set<TemplateVisibilityAttributesEntity> attributes) {
		this.attributes = attributes;
	}

	public Set<TemplateVisibilityButtonsEntity> getButtons() {
		return buttons;
	}

	public void setButtons(Set<TemplateVisibilityButtonsEntity> buttons) {
		this.buttons = buttons;
	}

	public boolean getCanDelete() {
		return canDelete;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getVisibilityName() {
		return visibilityName;
	}

	public void setVisibilityName(String visibilityName) {
		this.visibilityName = visibilityName;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
}
