/*
 * Maps a rule node template group to the engine_rule_template_group table, holding its unique
 * code, display name, status flag, type and project name. The group is the inverse side of a
 * one-to-many link to node templates. Each RuleTemplateNodeEntity row records its group through
 * its own templateGroup field, and this class only reads that link through a lazily loaded set.
 * The rest is plain getters and setters with no checks.
 */
package com.torvevio.platform.mars.entity;

import com.torvevio.platform.core.entity.UuidOpEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * 模板分组的实体信息
 *
 */
@Entity
@Table(name = "engine_rule_template_group")
@ApiModel(value = "RuleNodeGroupEntity", description = "规则节点模板分组信息")
@org.hibernate.annotations.Table(appliesTo = "engine_rule_template_group", comment = "规则节点分组信息")
public class RuleTemplateGroupEntity extends UuidOpEntity {

    private static final long serialVersionUID = 4810559224348086431L;
    
    /**
     * Declared unique and non-null, so no two groups can share a code; saving a duplicate fails at
     * the database constraint.
     */
    @ApiModelProperty(name = "code", value = "分组编号编号")
    @Column(name = "code", length = 128, nullable = false, unique = true, columnDefinition = "varchar(128) COMMENT '分组编号编号'")
    @SaturnColumn(description = "分组编号编号")
    private String code;

    @ApiModelProperty(name = "name", value = " 模板分组名称（中文）")
    @Column(name = "name", length = 128, nullable = false, columnDefinition = "varchar(128) COMMENT '模板分组名称（中文）'")
    @SaturnColumn(description = "模板分组名称（中文）")
    private String name;
    
    /**
     * Starts at 1, the normal status, so a newly built group is stored as available unless the
     * setter changes it; per the column note, any other value, such as 0, marks it unusable.
     */
    @ApiModelProperty(name = "groupStatus", value = "分组可用状态， 1：正常，其它值（0）不正常", required = false)
    @Column(name = "c_status", nullable = false, columnDefinition = "int(11) COMMENT '分组可用状态， 1：正常，其它值（0）不正常'")
    @SaturnColumn(description = "分组可用状态")
    private Integer groupStatus = 1;

    /**
     * Has no default and is declared non-null, so it must be set before the group is saved.
     */
    @ApiModelProperty(name = "type", value = "分组类型")
    @Column(name = "type", nullable = false, columnDefinition = "int(11)  COMMENT '分组类型'")
    @SaturnColumn(description = "分组类型")
    private Integer type;

    /**
     * Loaded only when first read, and this is not the owning side: adding a node to this set does
     * not store the link, so the node's templateGroup must be set.
     */
    @SaturnColumn(description = "属于该分组的节点模板")
    @ApiModelProperty(value = "属于该分组的节点模板")
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "templateGroup")
    private Set<RuleTemplateNodeEntity> nodes;
    
    @ApiModelProperty("项目名")
    @Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' comment '工程名'")
    @SaturnColumn(description = "工程名")
    private String projectName;

    public String getProjectName() {
      return projectName;
    }

    public void setProjectName(String projectName) {
      this.projectName = projectName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getGroupStatus() {
        return groupStatus;
    }

    public void setGroupStatus(Integer groupStatus) {
        this.groupStatus = groupStatus;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Set<RuleTemplateNodeEntity> getNodes() {
        return nodes;
    }

    public void setNodes(Set<RuleTemplateNodeEntity> nodes) {
        this.nodes = nodes;
    }
}
