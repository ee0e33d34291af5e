/*
 * Maps one vertical data permission rule in engine_dataview_auth_vertical. The rule belongs to a
 * DataAuthEntity, may hang off a DataAuthPreRuleEntity, targets one DataAuthTypeEntity and lists
 * the fields to show. Its DataAuthVerticalRelationEntity children hold the concrete subjects for
 * the rule and own the link through their authVertical column, so this side only reads them. Every
 * association loads lazily, so touching one after the persistence session has closed raises
 * Hibernate's lazy initialization error.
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
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.OrderBy;

/**
 * 纵向数据权限信息{@link DataAuthVerticalEntity}
 */
@Entity
@Table(name = "engine_dataview_auth_vertical", uniqueConstraints = {
        @UniqueConstraint(columnNames = { "dataview_auth_id", "pre_rule_id", "id" })})
@org.hibernate.annotations.Table(appliesTo = "engine_dataview_auth_vertical", comment = "纵向数据权限信息")
public class DataAuthVerticalEntity extends UuidEntity {

    // Fixed serialVersionUID. Keep it stable for serialized instances.
    private static final long serialVersionUID = 4306054657534697494L;

    /**
     * 数据权限
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "dataview_auth_id", nullable = false, columnDefinition = "varchar(255) COMMENT '数据权限'")
    @SaturnColumn(description = "数据权限")
    private DataAuthEntity dataAuth;

    // Optional, so a rule can exist with no pre-rule. Its join column is varchar(64), while
    // dataview_auth_id is varchar(255).
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pre_rule_id", columnDefinition = "varchar(64) COMMENT '前置规则'")
    @SaturnColumn(description = "前置规则")
    private DataAuthPreRuleEntity preRule;
    
    // Required. The auth_type column stores the key of the referenced DataAuthTypeEntity, not its
    // code or name.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "auth_type", nullable = false, columnDefinition = "varchar(64) COMMENT '数据权限的关联种类'")
    @SaturnColumn(description = "数据权限的关联种类")
    private DataAuthTypeEntity authType;
    
    // A free string of up to 32 characters. No list of allowed operators is checked here.
    @Column(name = "oprt_type", length = 32, nullable = false, columnDefinition = "varchar(32) COMMENT '操作符类型'")
    @SaturnColumn(description = "操作符类型")
    private String oprtType;

    // Holds several field names in one string, separated by commas. For example, "name,code" means
    // two fields. The whole list must fit in the 500 characters of the column definition.
    @Column(name = "display_fields", nullable = false, columnDefinition = "varchar(500) COMMENT '需要显示的字段集,多字段以逗号（,）隔开'")
    @SaturnColumn(description = "需要显示的字段集,多字段以逗号（,）隔开")
    private String displayFields;

    // The inverse side of the link, through mappedBy = "authVertical". Adding an element to this
    // set alone persists nothing; each child must have its authVertical set to this rule. The set
    // is loaded with the given order clause.
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "authVertical")
    @SaturnColumn(description = "权限领域")
    @OrderBy(clause = "sortIndex")
    private Set<DataAuthVerticalRelationEntity> authRelations;

    // Required when saving. It orders rules that belong to the same permission.
    @Column(name = "sort_index", nullable = false, columnDefinition = "int(11) COMMENT '排序字段'")
    @SaturnColumn(description = "纵向数据权限排序")
    private Integer sortIndex;

    // Declared not null, so it must be set before saving, even though the column also has a
    // default of ''.
    @ApiModelProperty("当前项目名工程名")
    @Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' comment '工程名'")
    @SaturnColumn(description = "工程名")
    private String projectName;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public DataAuthTypeEntity getAuthType() {
        return authType;
    }

    public void setAuthType(DataAuthTypeEntity authType) {
        this.authType = authType;
    }

    public DataAuthPreRuleEntity getPreRule() {
        return preRule;
    }

    public void setPreRule(DataAuthPreRuleEntity preRule) {
        this.preRule = preRule;
    }

    public Set<DataAuthVerticalRelationEntity> getAuthRelations() {
        return authRelations;
    }

    public void setAuthRelations(
            Set<DataAuthVerticalRelationEntity> authRelations) {
        this.authRelations = authRelations;
    }

    public String getOprtType() {
        return oprtType;
    }

    public void setOprtType(String oprtType) {
        this.oprtType = oprtType;
    }

    public Integer getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(Integer sortIndex) {
        this.sortIndex = sortIndex;
    }

    public DataAuthEntity getDataAuth() {
        return dataAuth;
    }

    public void setDataAuth(DataAuthEntity dataAuth) {
        this.dataAuth = dataAuth;
    }

    public String getDisplayFields() {
        return displayFields;
    }

    public void setDisplayFields(String displayFields) {
        this.displayFields = displayFields;
    }

}
