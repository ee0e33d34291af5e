/*
 * Maps one subject entry of a vertical data permission rule in
 * engine_dataview_auth_vertical_relation. It is the owning side of the link to
 * DataAuthVerticalEntity, whose authRelations set is filled from these rows. The row stores a
 * relation id string, an order index and a project name. The unique constraint forbids the same id
 * string twice under one rule.
 */
package com.torvevio.platform.core.entity.dauth;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * 纵向权限之权限领域{@link DataAuthVerticalRelationEntity}
 */
@Entity
@Table(name = "engine_dataview_auth_vertical_relation", uniqueConstraints = {
        @UniqueConstraint(columnNames = { "auth_vertical", "auth_relation_id" })})
@org.hibernate.annotations.Table(appliesTo = "engine_dataview_auth_vertical_relation", comment = "纵向权限之权限领域")
public class DataAuthVerticalRelationEntity extends UuidEntity {

    // Fixed serialVersionUID. Keep it stable for serialized instances.
    private static final long serialVersionUID = 1L;

    /**
     * 纵向权限
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "auth_vertical", nullable = false, columnDefinition = "varchar(255) COMMENT '纵向数据权限'")
    @SaturnColumn(description = "纵向数据权限")
    private DataAuthVerticalEntity authVertical;

    // Despite the plural name, this is a single varchar(255) value. It must be unique together
    // with auth_vertical, so repeating a pair fails when the row is written.
    @Column(name = "auth_relation_id", nullable = false, columnDefinition = "varchar(255) COMMENT '权限关系集'")
    @SaturnColumn(description = "纵向权限领域")
    private String authRelationIds;

    // Required. It orders entries within one rule, and the parent's authRelations set is loaded
    // with an order clause on this field.
    @Column(name = "sort_index", nullable = false, columnDefinition = "int(11) COMMENT '排序字段'")
    @SaturnColumn(description = "纵向权限排序")
    private Integer sortIndex;

    // Transient, so it is never stored and is null after loading until code fills it with the
    // subject's data.
    @Transient
    @SaturnColumn(description = "横向权限领域数据")
    private UuidVo relation;

    // Declared not null, so it must be set before saving despite the column default of ''.
    @Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' comment '工程名'")
    @SaturnColumn(description = "工程名")
    private String projectName;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public DataAuthVerticalEntity getAuthVertical() {
        return authVertical;
    }

    public void setAuthVertical(DataAuthVerticalEntity authVertical) {
        this.authVertical = authVertical;
    }

    public String getAuthRelationIds() {
        return authRelationIds;
    }

    public void setAuthRelationIds(String authRelationIds) {
        this.authRelationIds = authRelationIds;
    }

    public Integer getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(Integer sortIndex) {
        this.sortIndex = sortIndex;
    }

    public UuidVo getRelation() {
        return relation;
    }

    public void setRelation(UuidVo relation) {
        this.relation = relation;
    }

}
