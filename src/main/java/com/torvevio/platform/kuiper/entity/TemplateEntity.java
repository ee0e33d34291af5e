/*
 * Maps a form template row in engine_form_template and is the hub of the template model:
 * properties, relations, groups, items, events, visibility rules and instances all point back to
 * it through their own foreign keys. Every collection here is a lazy inverse side (mappedBy), so
 * links are written only by setting the owning field on the child, such as
 * TemplateEventEntity.template or TemplateItemEntity.parentTemplate. The three layout fields are
 * transient holders that are not mapped. The remaining columns carry naming, versioning and
 * persistence settings as plain values.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Date;
import java.util.Set;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * TemplateEntity
 */
@Entity
@Table(name = "engine_form_template")
public class TemplateEntity extends UuidEntity {

	private static final long serialVersionUID = 16614626252507L;

	/**
	 * tstatus is a nullable Integer, and nothing in this class limits which values are stored.
	 */
	@Column(name = "tstatus")
	private Integer tstatus;

	@Transient
	private Object templateLayout;

	@Transient
	private Object mobileTemplateLayout;

	@Transient
	private Object printTemplateLayout;

	/**
	 * Mapped by currentTemplate on TemplatePropertyEntity and TemplateRelationEntity. Groups and
	 * items use parentTemplate instead, and events, visibility and instances use template.
	 * Renaming any of those child fields breaks the matching mappedBy here.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "currentTemplate")
	private Set<TemplatePropertyEntity> properties;

	@Column(name = "create_time")
	private Date createTime;

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "template")
	private Set<TemplateMaintainerEntity> maintainers;

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "currentTemplate")
	private Set<TemplateRelationEntity> relations;

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "parentTemplate")
	private Set<TemplateGroupEntity> groupRelations;

	/**
	 * Holds items whose parent_template_id points here, including items that also have a
	 * parentGroup. The same item can therefore appear both here and in a group's itemRelations.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "parentTemplate")
	private Set<TemplateItemEntity> itemRelations;

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "template")
	private Set<TemplateEventEntity> event;

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "template")
	private Set<TemplateVisibilityEntity> visibility;

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "template")
	private Set<InstanceEntity> instances;

	@Column(name = "project_name")
	private String projectName;

	@Column(name = "modify_time")
	private Date modifyTime;

	@Column(name = "code")
	private String code;

	@Column(name = "creator")
	private String creator;

	/**
	 * cversion and defaultVersion are separate columns, and nothing in this class stops several
	 * rows with the same code from all having defaultVersion true.
	 */
	@Column(name = "cversion")
	private String cversion;

	/**
	 * Primitive boolean, so a new entity stores false unless it is set, unlike the Boolean
	 * repositoryEntity below, which may stay null. The getter uses the get prefix, which JavaBeans
	 * introspection accepts for booleans.
	 */
	@Column(name = "default_version")
	private boolean defaultVersion;

	/**
	 * tableName is only stored as a string here; nothing in this mapping creates or checks that
	 * table.
	 */
	@Column(name = "table_name")
	private String tableName;

	@Column(name = "repository_entity")
	private Boolean repositoryEntity;

	/**
	 * porject_name is a separate column from project_name. The two fields are read and written
	 * independently, so setting one leaves the other unchanged.
	 */
	@Column(name = "porject_name")
	private String porjectName;

	@Column(name = "form_style")
	private String formStyle;

	@Column(name = "type")
	private String type;

	@Column(name = "persistent_class_name")
	private String persistentClassName;

	@Column(name = "domain")
	private String domain;

	@Column(name = "name")
	private String name;

	public Integer getTstatus() {
		return tstatus;
	}

	public void setTstatus(Integer tstatus) {
		this.tstatus = tstatus;
	}

	public Object getTemplateLayout() {
		return templateLayout;
	}

	public void setTemplateLayout(Object templateLayout) {
		this.templateLayout = templateLayout;
	}

	public Object getMobileTemplateLayout() {
		return mobileTemplateLayout;
	}

	public void setMobileTemplateLayout(Object mobileTemplateLayout) {
		this.mobileTemplateLayout = mobileTemplateLayout;
	}

	public Object getPrintTemplateLayout() {
		return printTemplateLayout;
	}

	public void setPrintTemplateLayout(Object printTemplateLayout) {
		this.printTemplateLayout = printTemplateLayout;
	}

	public Set<TemplatePropertyEntity> getProperties() {
		return properties;
	}

	public void setProperties(Set<TemplatePropertyEntity> properties) {
		this.properties = properties;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Set<TemplateMaintainerEntity> getMaintainers() {
		return maintainers;
	}

	public void setMaintainers(Set<TemplateMaintainerEntity> maintainers) {
		this.maintainers = maintainers;
	}

	public Set<TemplateRelationEntity> getRelations() {
		return relations;
	}

	public void setRelations(Set<TemplateRelationEntity> relations) {
		this.relations = relations;
	}

	public Set<TemplateGroupEntity> getGroupRelations() {
		return groupRelations;
	}

	public void setGroupRelations(Set<TemplateGroupEntity> groupRelations) {
		this.groupRelations = groupRelations;
	}

	public Set<TemplateItemEntity> getItemRelations() {
		return itemRelations;
	}

	public void setItemRelations(Set<TemplateItemEntity> itemRelations) {
		this.itemRelations = itemRelations;
	}

	public Set<TemplateEventEntity> getEvent() {
		return event;
	}

	public void setEvent(Set<TemplateEventEntity> event) {
		this.event = event;
	}

	public Set<TemplateVisibilityEntity> getVisibility() {
		return visibility;
	}

	public void setVisibility(Set<TemplateVisibilityEntity> visibility) {
		this.visibility = visibility;
	}

	public Set<InstanceEntity> getInstances() {
		return instances;
	}

	public void setInstances(Set<InstanceEntity> instances) {
		this.instances = instances;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCversion() {
		return cversion;
	}

	public void setCversion(String cversion) {
		this.cversion = cversion;
	}

	public boolean getDefaultVersion() {
		return defaultVersion;
	}

	public void setDefaultVersion(boolean defaultVersion) {
		this.defaultVersion = defaultVersion;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Boolean getRepositoryEntity() {
		return repositoryEntity;
	}

	public void setRepositoryEntity(Boolean repositoryEntity) {
		this.repositoryEntity = repositoryEntity;
	}

	public String getPorjectName() {
		return porjectName;
	}

	public void setPorjectName(String porjectName) {
		this.porjectName = porjectName;
	}

	public String getFormStyle() {
		return formStyle;
	}

	public void setFormStyle(String formStyle) {
		this.formStyle = formStyle;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPersistentClassName() {
		return persistentClassName;
	}

	public void setPersistentClassName(String persistentClassName) {
		this.persistentClassName = persistentClassName;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
