/*
 * Stores one horizontal permission rule that belongs to a DataAuthEntity: the field to filter on,
 * an operator type, an auth type, where the compared value comes from and an optional pre-rule. It
 * holds the foreign key that DataAuthEntity.horizontalAuths is mapped by. It is itself the inverse
 * side of authRelations, whose DataAuthHorizontalRelationEntity rows hold the key back to this
 * rule. The parent loads these rules ordered by sortIndex.
 */
package com.torvevio.platform.core.entity.dauth;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * 权限的横向数据权限的定义
 *
 */
@Entity
@Table(name = "engine_dataview_auth_horizontal", uniqueConstraints = {
		@UniqueConstraint(columnNames = { "dataview_auth_id", "pre_rule_id", "id" }) })
@org.hibernate.annotations.Table(appliesTo = "engine_dataview_auth_horizontal", comment = "横向数据权限信息")
public class DataAuthHorizontalEntity extends UuidEntity {
	private static final long serialVersionUID = -8787134393835966701L;

	/**
	 * 数据权限
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "dataview_auth_id", nullable = false, columnDefinition = "varchar(255) COMMENT '数据权限'")
	@SaturnColumn(description = "数据权限")
	private DataAuthEntity dataAuth;

	/**
	 * 前置规则
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pre_rule_id", columnDefinition = "varchar(64) COMMENT '前置规则'")
	@SaturnColumn(description = "前置规则")
	private DataAuthPreRuleEntity preRule;

	/**
	 * 主字段名
	 */
	@Column(name = "field_name", nullable = false, columnDefinition = "varchar(255) COMMENT '指定的用户权限筛选字段'")
	@SaturnColumn(description = "指定的用户权限筛选字段")
	private String fieldName;

	/**
	 * 数据权限的关联种类
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "auth_type", nullable = false, columnDefinition = "varchar(64) COMMENT '数据权限的关联种类'")
	@SaturnColumn(description = "数据权限的关联种类")
	private DataAuthTypeEntity authType;

	/**
	 * 操作符类型
	 */
	@Column(name = "oprt_type", length = 32, nullable = false, columnDefinition = "varchar(32) COMMENT '操作符类型'")
	@SaturnColumn(description = "操作符类型")
	private String oprtType;

	/**
	 * 参数来源类型
	 */
	@Column(name = "param_source_type", nullable = false, columnDefinition = "int(11) COMMENT '参数来源类型：2、固定值 3、预制值'")
	@SaturnColumn(description = "参数来源类型")
	private Integer paramSourceType = 3;

	/**
	 * 参数key
	 */
	@Column(name = "param_key", length = 64, nullable = true, columnDefinition = "varchar(64) COMMENT '如果参数来源类型为3（预制值）时，这里记录预制值的标识key'")
	@SaturnColumn(description = "预制值标识")
	private String paramKey = "";

	/**
	 * 权限领域
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "authHorizontal")
	@SaturnColumn(description = "权限领域")
	@OrderBy("sort_index")
	private Set<DataAuthHorizontalRelationEntity> authRelations;

	/**
	 * 排序
	 */
	@Column(name = "sort_index", nullable = false, columnDefinition = "int(11) COMMENT '排序字段'")
	@SaturnColumn(description = "横向数据权限排序")
	private Integer sortIndex;

	// Nullable and without an initializer, so an unset level stays null both in the object and in
	// the column.
	@Column(name = "level", nullable = true, columnDefinition = "int(11) COMMENT '指定层数'")
	@SaturnColumn(description = "指定层数")
	private Integer level;

	/**
	 * 工程名
	 */
	@ApiModelProperty("当前项目名工程名")
	@Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' comment '工程名'")
	@SaturnColumn(description = "工程名")
	private String projectName;

	// The pre_rule_id join column is nullable, so a rule may have no pre-rule.
	public DataAuthPreRuleEntity getPreRule() {
		return preRule;
	}

	public void setPreRule(DataAuthPreRuleEntity preRule) {
		this.preRule = preRule;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public DataAuthTypeEntity getAuthType() {
		return authType;
	}

	// Required: the auth_type join column is not null, so a rule cannot be saved without an auth
	// type.
	public void setAuthType(DataAuthTypeEntity authType) {
		this.authType = authType;
	}

	public String getOprtType() {
		return oprtType;
	}

	public void setOprtType(String oprtType) {
		this.oprtType = oprtType;
	}

	// A new instance starts at 3; the column comment lists 2 for a fixed value and 3 for a preset
	// value.
	public Integer getParamSourceType() {
		return paramSourceType;
	}

	public void setParamSourceType(Integer paramSourceType) {
		this.paramSourceType = paramSourceType;
	}

	// Starts as an empty string rather than null. Per the column comment it is only meaningful
	// when paramSourceType is 3, where it holds the preset value's key.
	public String getParamKey() {
		return paramKey;
	}

	public void setParamKey(String paramKey) {
		this.paramKey = paramKey;
	}

	// Inverse side: the set is null until set or loaded, and changing it does not write the link
	// rows.
	public Set<DataAuthHorizontalRelationEntity> getAuthRelations() {
		return authRelations;
	}

	public void setAuthRelations(Set<DataAuthHorizontalRelationEntity> authRelations) {
		this.authRelations = authRelations;
	}

	public Integer getSortIndex() {
		return sortIndex;
	}

	// Drives this rule's position in the parent's horizontalAuths and preAuths-style ordering by
	// sort_index; it is required by the column.
	public void setSortIndex(Integer sortIndex) {
		this.sortIndex = sortIndex;
	}

	public DataAuthEntity getDataAuth() {
		return dataAuth;
	}

	// This is the side that stores the link; the parent's horizontalAuths set only reflects it
	// after a reload.
	public void setDataAuth(DataAuthEntity dataAuth) {
		this.dataAuth = dataAuth;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

}
