/*
 * Maps an item node of a form template in engine_form_template_item. It owns two lazy foreign
 * keys, parent_template_id and parent_group_id, so an item can hang directly under a template,
 * under a group, or under both. It is the inverse side for the properties and relations that name
 * it through their currentItem field. Its scalar columns mirror TemplateGroupEntity's.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Set;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * TemplateItemEntity
 */
@Entity
@Table(name = "engine_form_template_item")
public class TemplateItemEntity extends UuidEntity {

	private static final long serialVersionUID = 8477974152983L;

	/**
	 * Feeds TemplateEntity.itemRelations. It is set independently of parentGroup, and nothing here
	 * requires the group's own parentTemplate to be this same template.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "parent_template_id")
	private TemplateEntity parentTemplate;

	/**
	 * Feeds TemplateGroupEntity.itemRelations. When both parents are null, the item is reachable
	 * from neither parent collection.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "parent_group_id")
	private TemplateGroupEntity parentGroup;

	/**
	 * Inverse sets mapped by currentItem. Adding a property or relation here without setting its
	 * currentItem writes nothing, and the lazy sets need an open persistence context when first
	 * read.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "currentItem")
	private Set<TemplatePropertyEntity> properties;

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "currentItem")
	private Set<TemplateRelationEntity> relations;

	@Column(name = "project_name")
	private String projectName;

	@Column(name = "property_class_name")
	private String propertyClassName;

	@Column(name = "parent_class_name")
	private String parentClassName;

	@Column(name = "pkage")
	private String pkage;

	/**
	 * The getter returns the boxed value, so callers can receive null as well as true and false.
	 */
	@Column(name = "repository_entity")
	private Boolean repositoryEntity;

	@Column(name = "simple_class_name")
	private String simpleClassName;

	/**
	 * type is free text; this class does not restrict which values are stored or how they relate
	 * to propertyClassName.
	 */
	@Column(name = "type")
	private String type;

	@Column(name = "parent_table_name")
	private String parentTableName;

	@Column(name = "table_name")
	private String tableName;

	/**
	 * queryService is stored by name only, and this entity does not resolve or call it.
	 */
	@Column(name = "query_service")
	private String queryService;

	@Column(name = "property_desc")
	private String propertyDesc;

	/**
	 * propertyName and propertyDesc are nullable text with no uniqueness across the items of one
	 * template or group.
	 */
	@Column(name = "property_name")
	private String propertyName;

	public TemplateEntity getParentTemplate() {
		return parentTemplate;
	}

	public void setParentTemplate(TemplateEntity parentTemplate) {
		this.parentTemplate = parentTemplate;
	}

	public TemplateGroupEntity getParentGroup() {
		return parentGroup;
	}

	public void setParentGroup(TemplateGroupEntity parentGroup) {
		this.parentGroup = parentGroup;
	}

	public Set<TemplatePropertyEntity> getProperties() {
		return properties;
	}

	public void setProperties(Set<TemplatePropertyEntity> properties) {
		this.properties = properties;
	}

	public Set<TemplateRelationEntity> getRelations() {
		return relations;
	}

	public void setRelations(Set<TemplateRelationEntity> relations) {
		this.relations = relations;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getPropertyClassName() {
		return propertyClassName;
	}

	public void setPropertyClassName(String propertyClassName) {
		this.propertyClassName = propertyClassName;
	}

	public String getParentClassName() {
		return parentClassName;
	}

	public void setParentClassName(String parentClassName) {
		this.parentClassName = parentClassName;
	}

	public String getPkage() {
		return pkage;
	}

	public void setPkage(String pkage) {
		this.pkage = pkage;
	}

	public Boolean getRepositoryEntity() {
		return repositoryEntity;
	}

	public void setRepositoryEntity(Boolean repositoryEntity) {
		this.repositoryEntity = repositoryEntity;
	}

	public String getSimpleClassName() {
		return simpleClassName;
	}

	public void setSimpleClassName(String simpleClassName) {
		this.simpleClassName = simpleClassName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParentTableName() {
		return parentTableName;
	}

	public void setParentTableName(String parentTableName) {
		this.parentTableName = parentTableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getQueryService() {
		return queryService;
	}

	public void setQueryService(String queryService) {
		this.queryService = queryService;
	}

	public String getPropertyDesc() {
		return propertyDesc;
	}

	public void setPropertyDesc(String propertyDesc) {
		this.propertyDesc = propertyDesc;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}
}
