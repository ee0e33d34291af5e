/*
 * Maps one property definition of a template. The row holds the property's Java class name,
 * database column name, property name and description, plus flags for insert, update, uniqueness,
 * nullability and primary key, an index, a maximum length, and a default controller, keys and
 * values. Each row belongs to a template and may also point at a group and an item through three
 * lazy many-to-one links. Only the template link declares a database delete cascade; the group and
 * item links declare none.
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
 * TemplatePropertyEntity
 */
@Entity
@Table(name = "engine_form_template_property")
public class TemplatePropertyEntity extends UuidEntity {

	private static final long serialVersionUID = 23955951357267L;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "current_template_id")
	// the template row itself is deleted by SQL (TemplateRepository.deleteByTemplateId)
	@OnDelete(action = OnDeleteAction.CASCADE)
	private TemplateEntity currentTemplate;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "current_group_id")
	private TemplateGroupEntity currentGroup;

	/**
	 * The same rule as for currentGroup applies to the referenced item row.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "current_item_id")
	private TemplateItemEntity currentItem;

	@Column(name = "project_name")
	private String projectName;

	/**
	 * The Boolean flags are three-state: null is stored as NULL and differs from false, and
	 * unboxing a null flag into a boolean throws a NullPointerException.
	 */
	@Column(name = "can_insert")
	private Boolean canInsert;

	@Column(name = "can_update")
	private Boolean canUpdate;

	/**
	 * The column is named t_unique because UNIQUE is an SQL reserved word; the Java field keeps
	 * the plain name.
	 */
	@Column(name = "t_unique")
	private Boolean unique;

	/**
	 * The column is likewise named t_index because INDEX is reserved. The value is an Integer, so
	 * it may be null.
	 */
	@Column(name = "t_index")
	private Integer index;

	@Column(name = "nullable")
	private Boolean nullable;

	@Column(name = "primary_key")
	private Boolean primaryKey;

	@Column(name = "property_class_name")
	private String propertyClassName;

	@Column(name = "property_db_name")
	private String propertyDbName;

	@Column(name = "property_desc")
	private String propertyDesc;

	@Column(name = "property_name")
	private String propertyName;

	@Column(name = "default_controller")
	private String defaultController;

	@Column(name = "default_keys")
	private String defaultKeys;

	@Column(name = "default_values")
	private String defaultValues;

	/**
	 * Null means no length was recorded; this mapping does not check stored values against it.
	 */
	@Column(name = "max_len")
	private Integer maxLen;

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

	public Boolean getUnique() {
		return unique;
	}

	public void setUnique(Boolean unique) {
		this.unique = unique;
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

	public Boolean getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(Boolean primaryKey) {
		this.primaryKey = primaryKey;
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

	public String getDefaultController() {
		return defaultController;
	}

	public void setDefaultController(String defaultController) {
		this.defaultController = defaultController;
	}

	public String getDefaultKeys() {
		return defaultKeys;
	}

	public void setDefaultKeys(String defaultKeys) {
		this.defaultKeys = defaultKeys;
	}

	public String getDefaultValues() {
		return defaultValues;
	}

	public void setDefaultValues(String defaultValues) {
		this.defaultValues = defaultValues;
	}

	public Integer getMaxLen() {
		return maxLen;
	}

	public void setMaxLen(Integer maxLen) {
		this.maxLen = maxLen;
	}
}
