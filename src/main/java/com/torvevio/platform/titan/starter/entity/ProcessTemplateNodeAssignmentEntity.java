/*
 * Maps one row of engine_process_template_node_assignment, the approver setting for a process
 * template node, through JPA, and copies the same Chinese labels onto the Swagger model and the
 * schema. The type code picks how approvers are found. Beside it sit two optional links, to a
 * listener and to a script, which the database allows to be null for any type. The variables set
 * is never stored, so whoever loads the entity must fill it. The time stamps and the project name
 * are plain fields that the caller sets before saving.
 */
package com.torvevio.platform.titan.starter.entity;

import com.torvevio.platform.core.entity.ScriptEntity;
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
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 流程节点审批人配置
 */
@Entity
@ApiModel(value = "ProcessTemplateNodeAssignmentEntity", description = "流程节点审批人配置")
@Table(name = "engine_process_template_node_assignment")
@org.hibernate.annotations.Table(appliesTo = "engine_process_template_node_assignment", comment = "流程节点审批人配置")
public class ProcessTemplateNodeAssignmentEntity extends UuidEntity {

    /**
     * Kept fixed so that serialized instances stay readable when the class changes.
     */
    private static final long serialVersionUID = -1792880769323292907L;

    /**
     * 审批人类型
     * 0=用户，1=表达式，2=监听器，3=职位
     */
    @ApiModelProperty(name = "type", value = "审批人类型0=用户，1=表达式，2=监听器，3=职位", required = true)
    @Column(name = "type", nullable = false, columnDefinition = "int(11) COMMENT '审批人类型0=用户，1=表达式，2=监听器，3=职位'")
    @SaturnColumn(description = "审批人类型0=用户，1=表达式，2=监听器，3=职位")
    private Integer type;

    /**
     * The code is a plain Integer, so any value, null included, can be set. The NOT NULL column
     * refuses null only when the row is flushed.
     */
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * 节点变量配置
     */
    @Transient
    private Set<ProcessVariableEntity> variables;

    /**
     * The set is marked transient, so JPA neither saves it nor fills it on load. After a query it
     * is null until a caller sets it.
     */
    public Set<ProcessVariableEntity> getVariables() {
        return variables;
    }

    public void setVariables(Set<ProcessVariableEntity> variables) {
        this.variables = variables;
    }

    /**
     * 模版流程节点
     */
    @ApiModelProperty(name = "processTemplateNode", value = "模版节点", required = true)
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "process_template_node", nullable = false, columnDefinition = "varchar(255) COMMENT '模版节点'")
    @SaturnColumn(description = "模版节点")
    private ProcessTemplateNodeEntity processTemplateNode;

    /**
     * The node link is lazy, so on a managed entity this can return an uninitialized proxy. Its
     * fields load only on first access inside an open persistence context.
     */
    public ProcessTemplateNodeEntity getProcessTemplateNode() {
        return processTemplateNode;
    }

    /**
     * The join column is NOT NULL, so a node must be set before the entity is persisted. No unique
     * constraint is declared on this column here.
     */
    public void setProcessTemplateNode(
            ProcessTemplateNodeEntity processTemplateNode) {
        this.processTemplateNode = processTemplateNode;
    }

    /**
     * 监听器
     */
    @ApiModelProperty(name = "processListener", value = "监听器")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "process_listener", columnDefinition = "varchar(255) COMMENT '监听器'")
    @SaturnColumn(description = "监听器")
    private ProcessListenerEntity processListener;

    /**
     * Optional and lazily fetched; this returns null when the process_listener column is empty.
     * Many assignment rows may point at the same listener.
     */
    public ProcessListenerEntity getProcessListener() {
        return processListener;
    }

    public void setProcessListener(ProcessListenerEntity processListener) {
        this.processListener = processListener;
    }

    /**
     * 脚本
     */
    @ApiModelProperty(name = "script", value = "脚本")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "script", columnDefinition = "varchar(255) COMMENT '脚本'")
    @SaturnColumn(description = "脚本")
    private ScriptEntity script;

    /**
     * Same pattern as the listener: an optional, lazily fetched many-to-one link to a script row,
     * null when none is configured.
     */
    public ScriptEntity getScript() {
        return script;
    }

    public void setScript(ScriptEntity script) {
        this.script = script;
    }

    /**
     * 创建时间
     */
    @ApiModelProperty(name = "createTime", value = "创建时间", required = true)
    @Column(name = "create_time", nullable = false, columnDefinition = "datetime(3) COMMENT '创建时间'")
    @SaturnColumn(description = "创建时间")
    private Date createTime;

    /**
     * Both time columns are datetime(3), so values keep milliseconds. This class fills neither
     * one, so callers must set both before insert.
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

    /**
     * Nothing in this class refreshes the value on change; the caller must set it on each update.
     */
    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * The column is NOT NULL and the entity gives the field no initial value, so callers must
     * supply the project name before persisting.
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
