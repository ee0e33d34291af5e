/*
 * Maps each row of engine_process_template_node to a JPA entity for the settings of one node of a
 * process template: node id, name and description, a button-permission string, five non-nullable
 * Boolean switches, a form visibility name and audit columns. It owns two lazy many-to-one joins.
 * One goes to its template through process_template and is the owning side of
 * ProcessTemplateEntity's node set; the other goes to an optional
 * ProcessTemplateNodePermissionEntity. The assignment and processTemplateNodeMulti fields are
 * inverse one-to-one sides owned by a processTemplateNode field on those entities, so linking them
 * means setting that field there.
 */
package com.torvevio.platform.titan.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * 类功能描述:流程模版节点
 */
@Entity
@ApiModel(value = "ProcessTemplateNodeEntity", description = "流程模版节点")
@Table(name = "engine_process_template_node")
@org.hibernate.annotations.Table(appliesTo = "engine_process_template_node", comment = "流程模版节点")
public class ProcessTemplateNodeEntity extends UuidEntity {

	/**
	 * Fixed stream identifier used by Java serialization; changing it makes instances serialized
	 * under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 5408118376121927261L;

	/**
	 * 流程模版
	 */
	@ApiModelProperty(name = "processTemplate", value = "流程模版")
	@SaturnColumn(description = "流程模版")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "process_template", nullable = false, columnDefinition = "varchar(255) COMMENT '流程模版'")
	private ProcessTemplateEntity processTemplate;

	/**
	 * 节点ID
	 */
	@ApiModelProperty(name = "processNodeId", value = "节点ID")
	@SaturnColumn(description = "节点ID")
	@Column(name = "process_node_id", nullable = false, columnDefinition = "varchar(255) COMMENT '节点ID'")
	private String processNodeId;

	/**
	 * 节点名称
	 */
	@ApiModelProperty(name = "processNodeName", value = "节点名称")
	@SaturnColumn(description = "节点名称")
	@Column(name = "process_node_name", nullable = false, columnDefinition = "varchar(255) COMMENT '节点名称'")
	private String processNodeName;

	/**
	 * 节点描述
	 */
	@ApiModelProperty(name = "processNodeDoc", value = "节点描述")
	@SaturnColumn(description = "节点描述")
	@Column(name = "process_node_doc", columnDefinition = "varchar(255) COMMENT '节点描述'")
	private String processNodeDoc;

	/**
	 * 节点按钮权限
	 */
	@ApiModelProperty(name = "btnAuth", value = "节点按钮权限")
	@SaturnColumn(description = "节点按钮权限")
	@Column(name = "btn_auth", columnDefinition = "varchar(255) COMMENT '节点按钮权限'")
	private String btnAuth;

	/**
	 * 是否可回退
	 */
	@ApiModelProperty(name = "canBack", value = "是否可回退")
	@SaturnColumn(description = "是否可回退")
	@Column(name = "can_back", nullable = false, columnDefinition = "bit(1) COMMENT '是否可回退'")
	private Boolean canBack;

	/**
	 * 是否可撤销
	 */
	@ApiModelProperty(name = "cancelFlag", value = "是否可撤销")
	@SaturnColumn(description = "是否可撤销")
	@Column(name = "cancel_flag", nullable = false, columnDefinition = "bit(1) COMMENT '是否可撤销'")
	private Boolean cancelFlag;

	/**
	 * 是否手动选择下一节点
	 */
	@ApiModelProperty(name = "manualNext", value = "是否手动选择下一节点")
	@SaturnColumn(description = "是否手动选择下一节点")
	@Column(name = "manual_next", nullable = false, columnDefinition = "bit(1) COMMENT '是否手动选择下一节点'")
	private Boolean manualNext;

	/**
	 * 审批人为空时是否跳过
	 */
	@ApiModelProperty(name = "nullSkip", value = "审批人为空时是否跳过")
	@SaturnColumn(description = "审批人为空时是否跳过")
	@Column(name = "null_skip", nullable = false, columnDefinition = "bit(1) COMMENT '审批人为空时是否跳过'")
	private Boolean nullSkip;

	/**
	 * 审批人重复时是否跳过
	 */
	@ApiModelProperty(name = "repeatSkip", value = "审批人重复时是否跳过")
	@SaturnColumn(description = "审批人重复时是否跳过")
	@Column(name = "repeat_skip", nullable = false, columnDefinition = "bit(1) COMMENT '审批人重复时是否跳过'")
	private Boolean repeatSkip;

	/**
	 * 表单可见性
	 */
	@ApiModelProperty(name = "formVisibilityName", value = "表单可见性")
	@SaturnColumn(description = "表单可见性")
	@Column(name = "form_visibility_name", columnDefinition = "varchar(255) COMMENT '表单可见性'")
	private String formVisibilityName;

	/**
	 * 节点操作权限
	 */
	@ApiModelProperty(name = "processTemplateNodePermission", value = "节点操作权限")
	@SaturnColumn(description = "节点操作权限")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "process_template_node_permission", columnDefinition = "varchar(255) COMMENT '节点操作权限'")
	private ProcessTemplateNodePermissionEntity processTemplateNodePermission;

	/**
	 * 节点审批人配置
	 */
	@ApiModelProperty(name = "assignment", value = "节点审批人配置")
	@SaturnColumn(description = "节点审批人配置")
	@OneToOne(fetch = FetchType.LAZY, mappedBy = "processTemplateNode")
	private ProcessTemplateNodeAssignmentEntity assignment;

	/**
	 * 节点会签属性
	 */
	@ApiModelProperty(name = "processTemplateNodeMulti", value = "节点会签属性")
	@SaturnColumn(description = "节点会签属性")
	@OneToOne(fetch = FetchType.LAZY, mappedBy = "processTemplateNode")
	private ProcessTemplateNodeMultiEntity processTemplateNodeMulti;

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
	 * This side owns the non-nullable process_template column, so a node must be given its
	 * template here before it is written; adding it to the template's set alone stores nothing.
	 */
	public void setProcessTemplate(ProcessTemplateEntity processTemplate) {
		this.processTemplate = processTemplate;
	}

	public String getProcessNodeId() {
		return processNodeId;
	}

	/**
	 * Stored as given; nothing in this class checks that the id is unique within the template.
	 */
	public void setProcessNodeId(String processNodeId) {
		this.processNodeId = processNodeId;
	}

	public String getProcessNodeName() {
		return processNodeName;
	}

	public void setProcessNodeName(String processNodeName) {
		this.processNodeName = processNodeName;
	}

	public String getProcessNodeDoc() {
		return processNodeDoc;
	}

	public void setProcessNodeDoc(String processNodeDoc) {
		this.processNodeDoc = processNodeDoc;
	}

	public String getBtnAuth() {
		return btnAuth;
	}

	/**
	 * A single varchar(255) string; this class does not parse any structure inside it.
	 */
	public void setBtnAuth(String btnAuth) {
		this.btnAuth = btnAuth;
	}

	public Boolean getCanBack() {
		return canBack;
	}

	/**
	 * The five Boolean switches are wrapper types mapped to non-nullable bit(1) columns, so a node
	 * built without setting them holds null and must be given true or false before it is written.
	 */
	public void setCanBack(Boolean canBack) {
		this.canBack = canBack;
	}

	public Boolean getCancelFlag() {
		return cancelFlag;
	}

	public void setCancelFlag(Boolean cancelFlag) {
		this.cancelFlag = cancelFlag;
	}

	public Boolean getManualNext() {
		return manualNext;
	}

	public void setManualNext(Boolean manualNext) {
		this.manualNext = manualNext;
	}

	public Boolean getNullSkip() {
		return nullSkip;
	}

	/**
	 * nullSkip and repeatSkip are independent flags; this class applies neither and only stores
	 * the chosen values.
	 */
	public void setNullSkip(Boolean nullSkip) {
		this.nullSkip = nullSkip;
	}

	public Boolean getRepeatSkip() {
		return repeatSkip;
	}

	public void setRepeatSkip(Boolean repeatSkip) {
		this.repeatSkip = repeatSkip;
	}

	public String getFormVisibilityName() {
		return formVisibilityName;
	}

	/**
	 * Nullable varchar(255) column, so null is allowed and stored as is.
	 */
	public void setFormVisibilityName(String formVisibilityName) {
		this.formVisibilityName = formVisibilityName;
	}

	public ProcessTemplateNodePermissionEntity getProcessTemplateNodePermission() {
		return processTemplateNodePermission;
	}

	/**
	 * Owning many-to-one on a nullable column, so several nodes can point at the same permission
	 * entity, and null means none.
	 */
	public void setProcessTemplateNodePermission(ProcessTemplateNodePermissionEntity processTemplateNodePermission) {
		this.processTemplateNodePermission = processTemplateNodePermission;
	}

	public ProcessTemplateNodeAssignmentEntity getAssignment() {
		return assignment;
	}

	/**
	 * Inverse one-to-one mapped by processTemplateNode, so setting this field alone writes
	 * nothing; the link is stored from the assignment entity's side.
	 */
	public void setAssignment(ProcessTemplateNodeAssignmentEntity assignment) {
		this.assignment = assignment;
	}

	public ProcessTemplateNodeMultiEntity getProcessTemplateNodeMulti() {
		return processTemplateNodeMulti;
	}

	/**
	 * Also an inverse one-to-one; the link is persisted only through processTemplateNode on the
	 * ProcessTemplateNodeMultiEntity.
	 */
	public void setProcessTemplateNodeMulti(ProcessTemplateNodeMultiEntity processTemplateNodeMulti) {
		this.processTemplateNodeMulti = processTemplateNodeMulti;
	}

	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * Keeps the caller's Date instance by reference; nothing here fills the creation time
	 * automatically.
	 */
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
