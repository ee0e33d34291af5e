/*
 * Maps one form instance in engine_form_instance. It holds the creator and creation time, the
 * template the instance came from, a project name, a domain string, and the activities recorded
 * against it.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Date;
import java.util.List;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * InstanceEntity
 */
@Entity
@Table(name = "engine_form_instance")
public class InstanceEntity extends UuidEntity {

	private static final long serialVersionUID = 8805405868654L;

	@Column(name = "create_time")
	private Date createTime;

	@Column(name = "creator")
	private String creator;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "template_id")
	private TemplateEntity template;

	@Column(name = "project_name")
	private String projectName;

	/**
	 * The inverse side, mapped by InstanceActivityEntity.instance. Adding to or replacing this
	 * list writes nothing. The list is filled from that foreign key on first access inside a
	 * persistence context, and it is null on a new object until set.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "instance")
	private List<InstanceActivityEntity> activities;

	@Column(name = "domain")
	private String domain;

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

	public List<InstanceActivityEntity> getActivities() {
		return activities;
	}

	public void setActivities(List<InstanceActivityEntity> activities) {
		this.activities = activities;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
}
