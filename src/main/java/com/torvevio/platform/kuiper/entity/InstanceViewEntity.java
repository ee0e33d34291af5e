/*
 * Each row is one form instance joined to its template through a left join. An instance with no
 * matching template still appears, with templateCode, templateName and cversion null. @Immutable
 * makes Hibernate ignore changes made through the setters. @Synchronize makes it flush pending
 * changes to both source tables before querying this entity, so unflushed instance edits are
 * visible.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.Subselect;
import org.hibernate.annotations.Synchronize;

/**
 * InstanceViewEntity：表单实例与其模板信息的只读视图（实例查询页使用）
 */
@Entity
@Immutable
@Subselect("select i.id as id, i.project_name as project_name, i.domain as domain, i.create_time as create_time,"
		+ " i.creator as creator, t.code as template_code, t.name as template_name, t.cversion as cversion"
		+ " from engine_form_instance i left join engine_form_template t on i.template_id = t.id")
@Synchronize({"engine_form_instance", "engine_form_template"})
public class InstanceViewEntity extends UuidEntity {

	private static final long serialVersionUID = 24858565019464L;

	// The selected i.id is the only column not mapped in this class; it is left to the mapping
	// inherited from UuidEntity.
	@Column(name = "project_name")
	private String projectName;

	@Column(name = "domain")
	private String domain;

	@Column(name = "create_time")
	private Date createTime;

	/**
	 * 实例创建者（账号）
	 */
	@Column(name = "creator")
	private String creatorUserName;

	@Column(name = "template_code")
	private String templateCode;

	@Column(name = "template_name")
	private String templateName;

	@Column(name = "cversion")
	private String cversion;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	// The property is creatorUserName but the column is creator, so JPQL uses creatorUserName
	// while the subselect SQL uses creator.
	public String getCreatorUserName() {
		return creatorUserName;
	}

	public void setCreatorUserName(String creatorUserName) {
		this.creatorUserName = creatorUserName;
	}

	public String getTemplateCode() {
		return templateCode;
	}

	public void setTemplateCode(String templateCode) {
		this.templateCode = templateCode;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getCversion() {
		return cversion;
	}

	public void setCversion(String cversion) {
		this.cversion = cversion;
	}
}
