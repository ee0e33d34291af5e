/*
 * Maps one relation definition of a template. The row holds the property's names and description,
 * a relation type string, a target table name, a query service name, a current view, insert,
 * update and nullable flags, and an index. Like the plain property mapping, it belongs to a
 * template and has optional group and item links, and only the template link carries a database
 * delete cascade. It has no unique, primary-key, length or default-value columns. backProperty is
 * the only field given a Java default.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * TemplateRelationEntity
 */
@Entity
@Table(name = "engine_form_template_relation")
public class TemplateRelationEntity extends UuidEntity {

	private static final long serialVersionUID = 30010844486098L;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "current_template_id")
	// the template row itself is deleted by SQL (TemplateRepository.deleteByTemplateId)
	@OnDelete(action = OnDeleteAction.CASCADE)
	private TemplateEntity currentTemplate;

	/**
	 * No cascade is declared here. With the foreign key enforced, a group row can only be deleted
	 * once no relation references it.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "current_group_id")
	private TemplateGroupEntity currentGroup;

	/**
	 * The same rule as for currentGroup applies to the item row.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "current_item_id")
	private TemplateItemEntity currentItem;

	@Column(name = "project_name")
	private String projectName;

	@Column(name = "query_service")
	private String queryService;

	@Column(name = "can_insert")
	private Boolean canInsert;

	@Column(name = "can_update")
	private Boolean canUpdate;

	/**
	 * The column is named t_index because INDEX is an SQL reserved word.
	 */
	@Column(name = "t_index")
	private Integer index;

	/**
	 * Like canInsert and canUpdate, this is a nullable wrapper: null is distinct from false, and
	 * unboxing null throws.
	 */
	@Column(name = "nullable")
	private Boolean nullable;

	@Column(name = "property_class_name")
	private String propertyClassName;

	@Column(name = "property_db_name")
	private String propertyDbName;

	@Column(name = "property_desc")
	private String propertyDesc;

	@Column(name = "property_name")
	private String propertyName;

	@Column(name = "relation_type")
	private String relationType;

	@Column(name = "current_view")
	private String currentView;

	@Column(name = "target_table_name")
	private String targetTableName;

	/**
	 * The false initializer applies only to instances built with new. Hibernate writes fields
	 * directly on load, so a row whose back_property is NULL comes back with null here, not false.
	 */
	@Column(name = "back_property")
	private Boolean backProperty = false;

	public TemplateEntity getCurrentTemplate() {
		return currentTemplate;
	}

	public void setCurrentTemplate(TemplateEntity currentTemplate) {
		this.currentTemplate = currentTemplate;
	}

	public TemplateGroupEntity getCurrentGroup() {
		return currentGroup;
	}

	public void setCurrentGroup(TemplateGroupEntity currentGroup) {
		this.currentGroup = currentGroup;
	}

	public TemplateItemEntity getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(TemplateItemEntity currentItem) {
		this.currentItem = currentItem;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getQueryService() {
		return queryService;
	}

	public void setQueryService(String queryService) {
		this.queryService = queryService;
	}

	public Boolean getCanInsert() {
		return canInsert;
	}

	public void setCanInsert(Boolean canInsert) {
		this.canInsert = canInsert;
	}

	public Boolean getCanUpdate() {
		return canUpdate;
	}

	public void setCanUpdate(Boolean canUpdate) {
		this.canUpdate = canUpdate;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public Boolean getNullable() {
		return nullable;
	}

	public void setNullable(Boolean nullable) {
		this.nullable = nullable;
	}

	public String getPropertyClassName() {
		return propertyClassName;
	}

	public void setPropertyClassName(String propertyClassName) {
		this.propertyClassName = propertyClassName;
	}

	public String getPropertyDbName() {
		return propertyDbName;
	}

	public void setPropertyDbName(String propertyDbName) {
		this.propertyDbName = propertyDbName;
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

	public String getRelationType() {
		return relationType;
	}

	public void setRelationType(String relationType) {
		this.relationType = relationType;
	}

	public String getCurrentView() {
		return currentView;
	}

	public void setCurrentView(String currentView) {
		this.currentView = currentView;
	}

	public String getTargetTableName() {
		return targetTableName;
	}

	public void setTargetTableName(String targetTableName) {
		this.targetTableName = targetTableName;
	}

	public Boolean getBackProperty() {
		return backProperty;
	}

	public void setBackProperty(Boolean backProperty) {
		this.backProperty = backProperty;
	}
}
