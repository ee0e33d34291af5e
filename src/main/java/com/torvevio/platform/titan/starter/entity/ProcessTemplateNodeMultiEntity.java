/*
 * Maps the countersign settings of a process template node to engine_process_template_node_multi
 * through JPA. The join column is unique and NOT NULL, so each template node has at most one
 * settings row. miType picks no, parallel or serial countersigning, and presetMiAssignments and
 * completionCondition refine that choice. The assignments set carries the countersign users but is
 * never stored. Callers set the time stamps and the project name before saving.
 */
package com.torvevio.platform.titan.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 流程模版节点会签属性
 *
 */
@Entity
@Table(name = "engine_process_template_node_multi")
@ApiModel(value = "ProcessTemplateNodeMultiEntity", description = "流程模版节点会签属性")
@org.hibernate.annotations.Table(appliesTo = "engine_process_template_node_multi", comment = "流程模版节点会签属性")
public class ProcessTemplateNodeMultiEntity extends UuidEntity {

    /**
     * Kept fixed so that serialized instances stay compatible when the class changes.
     */
    private static final long serialVersionUID = 8282589492865238998L;

    /**
     * 模版流程节点
     */
    @ApiModelProperty(name = "processTemplateNode", value = "模版节点", required = true)
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "process_template_node", nullable = false, unique = true, columnDefinition = "varchar(255) COMMENT '模版节点'")
    @SaturnColumn(description = "模版节点")
    private ProcessTemplateNodeEntity processTemplateNode;

    /**
     * Lazily fetched; on a managed entity this may be a proxy that loads on first access inside an
     * open persistence context.
     */
    public ProcessTemplateNodeEntity getProcessTemplateNode() {
        return processTemplateNode;
    }

    /**
     * Because of the unique constraint, saving a second settings row for a node that already has
     * one fails at the database, not in this setter.
     */
    public void setProcessTemplateNode(
            ProcessTemplateNodeEntity processTemplateNode) {
        this.processTemplateNode = processTemplateNode;
    }

    /**
     * 会签类型
     */
    @ApiModelProperty(name = "miType", value = "会签类型：0=不会签1=平行会签2=串行会签", required = true)
    @Column(name = "mi_type", nullable = false, columnDefinition = "int(11) COMMENT '会签类型：0=不会签1=平行会签2=串行会签'")
    @SaturnColumn(description = "会签类型：0=不会签1=平行会签2=串行会签")
    private Integer miType;

    /**
     * Stored as a plain Integer holding code 0, 1 or 2. Nothing here restricts the value, and the
     * NOT NULL column refuses null only at flush.
     */
    public Integer getMiType() {
        return miType;
    }

    public void setMiType(Integer miType) {
        this.miType = miType;
    }

    /**
     * 是否预置会签人员
     */
    @ApiModelProperty(name = "presetMiAssignments", value = "是否预置会签人员")
    @Column(name = "is_preset_mi_Assignments", columnDefinition = "bit(1) COMMENT '是否预置会签人员'")
    @SaturnColumn(description = "是否预置会签人员")
    private Boolean presetMiAssignments;

    /**
     * The field is a boxed Boolean on a nullable column, so it can be true, false or unset.
     * Unboxing a null value throws NullPointerException.
     */
    public Boolean getPresetMiAssignments() {
        return presetMiAssignments;
    }

    public void setPresetMiAssignments(Boolean presetMiAssignments) {
        this.presetMiAssignments = presetMiAssignments;
    }

    /**
     * 会签通过条件值
     */
    @ApiModelProperty(name = "completionCondition", value = "会签通过条件值")
    @Column(name = "completion_condition", columnDefinition = "varchar(255) COMMENT '会签通过条件值'")
    @SaturnColumn(description = "会签通过条件值")
    private String completionCondition;

    /**
     * Kept as free text of up to 255 characters; this class neither parses nor checks it.
     */
    public String getCompletionCondition() {
        return completionCondition;
    }

    public void setCompletionCondition(String completionCondition) {
        this.completionCondition = completionCondition;
    }

    /**
     * 创建时间
     */
    @ApiModelProperty(name = "createTime", value = "创建时间", required = true)
    @Column(name = "create_time", nullable = false, columnDefinition = "datetime(3) COMMENT '创建时间'")
    @SaturnColumn(description = "创建时间")
    private Date createTime;

    /**
     * The datetime(3) columns keep milliseconds. Neither time stamp is set automatically by this
     * class.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * 最后修改时间
     */
    @ApiModelProperty(name = "modifyTime", value = "最后修改时间", required = true)
    @Column(name = "modify_time", nullable = false, columnDefinition = "datetime(3) COMMENT '最后修改时间'")
    @SaturnColumn(description = "最后修改时间")
    private Date modifyTime;

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * Transient, so JPA ignores the field when saving and when loading. It is null after a load
     * until a caller sets it.
     */
    @ApiModelProperty(name = "assignments", value = "会签人员")
    @Transient
    @SaturnColumn(description = "会签人员")
    private Set<ProcessAssignmentEntity> assignments;

    public Set<ProcessAssignmentEntity> getAssignments() {
        return assignments;
    }

    /**
     * Stores the caller's set reference directly, so later changes to that set are visible through
     * the getter.
     */
    public void setAssignments(Set<ProcessAssignmentEntity> assignments) {
        this.assignments = assignments;
    }

    /**
     * The column is not nullable and the entity gives no initial value, so the project name must
     * be set before persisting.
     */
    @ApiModelProperty("项目名")
    @SaturnColumn(description = "项目名")
    @Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' COMMENT '项目名'")
    private String projectName;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
}
