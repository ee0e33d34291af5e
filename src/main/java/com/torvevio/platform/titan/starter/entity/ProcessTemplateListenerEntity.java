/*
 * Maps each row of engine_process_template_listener to a JPA entity that attaches a listener
 * definition to one target id within a process template, optionally with a script. Through the
 * non-nullable process_template join column it is the owning side of ProcessTemplateEntity's
 * processTemplateListeners set. It points to ProcessListenerEntity through the non-nullable
 * process_listener column. The variable set is transient and never stored.
 */
package com.torvevio.platform.titan.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.core.entity.ScriptEntity;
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
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 类功能描述:流程模版监听器
 */
@Entity
@ApiModel(value = "ProcessTemplateListenerEntity", description = "流程模版监听器")
@Table(name = "engine_process_template_listener")
@org.hibernate.annotations.Table(appliesTo = "engine_process_template_listener", comment = "流程模版监听器")
public class ProcessTemplateListenerEntity extends UuidEntity {

	/**
	 * Fixed stream identifier used by Java serialization; changing it makes instances serialized
	 * under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1569043279913052418L;

	/**
	 * 流程模版
	 */
	@ApiModelProperty(name = "processTemplate", value = "流程模版")
	@SaturnColumn(description = "流程模版")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "process_template", nullable = false, columnDefinition = "varchar(255) COMMENT '流程模版'")
	private ProcessTemplateEntity processTemplate;

	/**
	 * 监听器
	 */
	@ApiModelProperty(name = "processListener", value = "监听器")
	@SaturnColumn(description = "监听器")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "process_listener", nullable = false, columnDefinition = "varchar(255) COMMENT '监听器'")
	private ProcessListenerEntity processListener;

	/**
	 * 脚本
	 */
	@ApiModelProperty(name = "script", value = "脚本")
	@SaturnColumn(description = "脚本")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "script", columnDefinition = "varchar(255) COMMENT '脚本'")
	private ScriptEntity script;

	/**
	 * 监听目标(节点ID)
	 */
	@ApiModelProperty(name = "targetId", value = "监听目标(节点ID)")
	@SaturnColumn(description = "监听目标(节点ID)")
	@Column(name = "target_id", nullable = false, columnDefinition = "varchar(255) COMMENT '监听目标(节点ID)'")
	private String targetId;

	/**
	 * 监听器变量
	 */
	@ApiModelProperty(name = "variables", value = "监听器变量")
	@SaturnColumn(description = "监听器变量")
	@Transient
	private Set<ProcessVariableEntity> variables;

	/**
	 * 创建时间
	 */
	@ApiModelProperty(name = "createTime", value = "创建时间")
	@SaturnColumn(description = "创建时间")
	@Column(name = "create_time", nullable = false, columnDefinition = "datetime(3) COMMENT '创建时间'")
	private Date createTime;

	/**
	 * 最后修改时间
	 */
	@ApiModelProperty(name = "modifyTime", value = "最后修改时间")
	@SaturnColumn(description = "最后修改时间")
	@Column(name = "modify_time", nullable = false, columnDefinition = "datetime(3) COMMENT '最后修改时间'")
	private Date modifyTime;

	/**
	 * 项目名
	 */
	@ApiModelProperty(name = "projectName", value = "项目名")
	@SaturnColumn(description = "项目名")
	@Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' COMMENT '项目名'")
	private String projectName;

	public ProcessTemplateEntity getProcessTemplate() {
		return processTemplate;
	}

	/**
	 * Setting the template here is what writes the link; adding this entity only to the template's
	 * processTemplateListeners set stores nothing, since that set is the inverse side.
	 */
	public void setProcessTemplate(ProcessTemplateEntity processTemplate) {
		this.processTemplate = processTemplate;
	}

	public ProcessListenerEntity getProcessListener() {
		return processListener;
	}

	/**
	 * Lazy many-to-one on a non-nullable column, so every stored row must name a listener, and
	 * many rows may share one ProcessListenerEntity.
	 */
	public void setProcessListener(ProcessListenerEntity processListener) {
		this.processListener = processListener;
	}

	public ScriptEntity getScript() {
		return script;
	}

	/**
	 * The script join column is nullable, so null is allowed and stored as no script; nothing here
	 * checks it against the listener's execution mode.
	 */
	public void setScript(ScriptEntity script) {
		this.script = script;
	}

	public String getTargetId() {
		return targetId;
	}

	/**
	 * Stored as a plain string, with no check that a node with this id exists among the template's
	 * ProcessTemplateNodeEntity rows.
	 */
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public Set<ProcessVariableEntity> getVariables() {
		return variables;
	}

	/**
	 * Transient and never persisted, so it is null after loading until a caller fills it.
	 */
	public void setVariables(Set<ProcessVariableEntity> variables) {
		this.variables = variables;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getProjectName() {
		return projectName;
	}

	/**
	 * The column default '' applies only to inserts that omit the column; a null assigned here
	 * conflicts with the non-null declaration.
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
}
