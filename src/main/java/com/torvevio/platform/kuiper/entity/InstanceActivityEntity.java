/*
 * Maps one activity of a form instance in engine_form_instance_activity. Each activity points to
 * its instance, to the template and template visibility it used, and optionally to the activity
 * before it. It also carries audit fields and a task code. All four relations are lazy, so reading
 * them needs an open persistence context.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * InstanceActivityEntity
 */
@Entity
@Table(name = "engine_form_instance_activity")
public class InstanceActivityEntity extends UuidEntity {

	private static final long serialVersionUID = 11582860052190L;

	@Column(name = "create_time")
	private Date createTime;

	@Column(name = "creator")
	private String creator;

	@Column(name = "modifyer")
	private String modifyer;

	@Column(name = "modify_time")
	private Date modifyTime;

	/**
	 * A self-reference through previous_activity_id. Calling getPreviousActivity repeatedly walks
	 * back through earlier activities, and each step is a separate lazy load.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "previous_activity_id")
	private InstanceActivityEntity previousActivity;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "template_id")
	private TemplateEntity template;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "template_visibility_id")
	private TemplateVisibilityEntity templateVisibility;

	@Column(name = "task_code")
	private String taskCode;

	@Column(name = "project_name")
	private String projectName;

	/**
	 * The owning side of InstanceEntity.activities: this foreign key is what gets written.
	 * Changing that list alone stores nothing, so set the instance here. If the same session reads
	 * the list, update it too.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "instance_id")
	private InstanceEntity instance;

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getModifyer() {
		return modifyer;
	}

	public void setModifyer(String modifyer) {
		this.modifyer = modifyer;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public InstanceActivityEntity getPreviousActivity() {
		return previousActivity;
	}

	public void setPreviousActivity(InstanceActivityEntity previousActivity) {
		this.previousActivity = previousActivity;
	}

	public TemplateEntity getTemplate() {
		return template;
	}

	public void setTemplate(TemplateEntity template) {
		this.template = template;
	}

	public TemplateVisibilityEntity getTemplateVisibility() {
		return templateVisibility;
	}

	public void setTemplateVisibility(TemplateVisibilityEntity templateVisibility) {
		this.templateVisibility = templateVisibility;
	}

	public String getTaskCode() {
		return taskCode;
	}

	public void setTaskCode(String taskCode) {
		this.taskCode = taskCode;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public InstanceEntity getInstance() {
		return instance;
	}

	public void setInstance(InstanceEntity instance) {
		this.instance = instance;
	}
}
