/*
 * Maps engine_process_instance, the platform-side record of one process run. It holds the engine's
 * instance ID, the template the run started from, the form instance with its number, title and
 * default visibility, an integer state, and the applicant. It also tracks the latest submit and
 * operate times, who acted last and at which node, and the end, create and modify times. Three
 * kinds of field are mixed here: plain columns, lazy associations, and @Transient fields that JPA
 * never stores. The records and attachments sets are inverse sides mapped by the child entities,
 * while currentNodes is owned here through its own join table.
 */
package com.torvevio.platform.titan.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.user.common.vo.UserVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 类功能描述:流程实例
 */
@Entity
@ApiModel(value = "ProcessInstanceEntity", description = "流程实例")
@Table(name = "engine_process_instance")
@org.hibernate.annotations.Table(appliesTo = "engine_process_instance", comment = "流程实例")
public class ProcessInstanceEntity extends UuidEntity {

	private static final long serialVersionUID = -6150337457934263390L;

	/**
	 * 流程实例ID(引擎)
	 */
	@ApiModelProperty(name = "processInstanceId", value = "流程实例ID(引擎)")
	@SaturnColumn(description = "流程实例ID(引擎)")
	@Column(name = "process_instance_id", nullable = false, columnDefinition = "varchar(255) COMMENT '流程实例ID(引擎)'")
	private String processInstanceId;

	/**
	 * 流程模版
	 */
	@ApiModelProperty(name = "processTemplate", value = "流程模版")
	@SaturnColumn(description = "流程模版")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "process_template", nullable = false, columnDefinition = "varchar(255) COMMENT '流程模版'")
	private ProcessTemplateEntity processTemplate;

	/**
	 * 表单实例ID
	 */
	@ApiModelProperty(name = "formInstanceId", value = "表单实例ID")
	@SaturnColumn(description = "表单实例ID")
	@Column(name = "form_instance_id", columnDefinition = "varchar(255) COMMENT '表单实例ID'")
	private String formInstanceId;

	/**
	 * 表单创建活动ID
	 */
	@ApiModelProperty(name = "formCreateActivityId", value = "表单创建活动ID")
	@SaturnColumn(description = "表单创建活动ID")
	@Column(name = "form_create_activity_id", columnDefinition = "varchar(255) COMMENT '表单创建活动ID'")
	private String formCreateActivityId;

	/**
	 * 表单编号
	 */
	@ApiModelProperty(name = "formNo", value = "表单编号")
	@SaturnColumn(description = "表单编号")
	@Column(name = "form_no", columnDefinition = "varchar(255) COMMENT '表单编号'")
	private String formNo;

	/**
	 * 表单标题
	 */
	@ApiModelProperty(name = "formTitle", value = "表单标题")
	@SaturnColumn(description = "表单标题")
	@Column(name = "form_title", columnDefinition = "varchar(255) COMMENT '表单标题'")
	private String formTitle;

	/**
	 * 默认表单可见性
	 */
	@ApiModelProperty(name = "defaultVisibility", value = "默认表单可见性")
	@SaturnColumn(description = "默认表单可见性")
	@Column(name = "default_visibility", columnDefinition = "varchar(255) COMMENT '默认表单可见性'")
	private String defaultVisibility;

	/**
	 * 流程状态
	 */
	@ApiModelProperty(name = "processState", value = "流程状态")
	@SaturnColumn(description = "流程状态")
	@Column(name = "process_state", nullable = false, columnDefinition = "int(11) COMMENT '流程状态'")
	private Integer processState;

	/**
	 * 申请人账号
	 */
	@ApiModelProperty(name = "applicantAccount", value = "申请人账号")
	@SaturnColumn(description = "申请人账号")
	@Column(name = "applicant_account", nullable = false, columnDefinition = "varchar(255) COMMENT '申请人账号'")
	private String applicantAccount;

	/**
	 * 申请人
	 */
	@ApiModelProperty(name = "applicantUser", value = "申请人")
	@SaturnColumn(description = "申请人")
	@Transient
	private UserVo applicantUser;

	/**
	 * 最近一次提交时间
	 */
	@ApiModelProperty(name = "latestSubmitTime", value = "最近一次提交时间")
	@SaturnColumn(description = "最近一次提交时间")
	@Column(name = "latest_submit_time", columnDefinition = "datetime(3) COMMENT '最近一次提交时间'")
	private Date latestSubmitTime;

	/**
	 * 最近一次操作时间
	 */
	@ApiModelProperty(name = "latestOperateTime", value = "最近一次操作时间")
	@SaturnColumn(description = "最近一次操作时间")
	@Column(name = "latest_operate_time", columnDefinition = "datetime(3) COMMENT '最近一次操作时间'")
	private Date latestOperateTime;

	/**
	 * 最近一次操作人账号
	 */
	@ApiModelProperty(name = "latestAssignmentAccount", value = "最近一次操作人账号")
	@SaturnColumn(description = "最近一次操作人账号")
	@Column(name = "latest_assignment_account", columnDefinition = "varchar(255) COMMENT '最近一次操作人账号'")
	private String latestAssignmentAccount;

	/**
	 * 最近一次操作人
	 */
	@ApiModelProperty(name = "latestAssignment", value = "最近一次操作人")
	@SaturnColumn(description = "最近一次操作人")
	@Transient
	private UserVo latestAssignment;

	/**
	 * 最近一次操作的节点
	 */
	@ApiModelProperty(name = "latestNode", value = "最近一次操作的节点")
	@SaturnColumn(description = "最近一次操作的节点")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "latest_node", columnDefinition = "varchar(255) COMMENT '最近一次操作的节点'")
	private ProcessTemplateNodeEntity latestNode;

	/**
	 * 当前节点
	 */
	@ApiModelProperty(name = "currentNodes", value = "当前节点")
	@SaturnColumn(description = "当前节点")
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "engine_process_instance_current_nodes", joinColumns = {@JoinColumn(name = "process_instance")}, inverseJoinColumns = {@JoinColumn(name = "process_template_node")})
	private Set<ProcessTemplateNodeEntity> currentNodes;

	/**
	 * 当前审批人
	 */
	@ApiModelProperty(name = "currentAssignments", value = "当前审批人")
	@SaturnColumn(description = "当前审批人")
	@Transient
	private Set<ProcessAssignmentEntity> currentAssignments;

	/**
	 * 操作记录
	 */
	@ApiModelProperty(name = "records", value = "操作记录")
	@SaturnColumn(description = "操作记录")
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "processInstance")
	private Set<ProcessInstanceOperateRecordEntity> records;

	/**
	 * 附件
	 */
	@ApiModelProperty(name = "attachments", value = "附件")
	@SaturnColumn(description = "附件")
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "processInstance")
	private Set<ProcessInstanceAttachmentEntity> attachments;

	/**
	 * 结束时间
	 */
	@ApiModelProperty(name = "endTime", value = "结束时间")
	@SaturnColumn(description = "结束时间")
	@Column(name = "end_time", columnDefinition = "datetime(3) COMMENT '结束时间'")
	private Date endTime;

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

	/**
	 * Holds the engine's own ID for the run, kept in a not-null column separate from this entity's
	 * inherited identity, so both identifiers must be tracked.
	 */
	public String getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	/**
	 * The template is mapped LAZY and the column is not null; this may return a proxy that needs
	 * an open session before its fields can be read.
	 */
	public ProcessTemplateEntity getProcessTemplate() {
		return processTemplate;
	}

	public void setProcessTemplate(ProcessTemplateEntity processTemplate) {
		this.processTemplate = processTemplate;
	}

	/**
	 * All of the form columns (instance ID, create activity ID, number, title, visibility) are
	 * nullable, so an instance can be stored before or without any form data.
	 */
	public String getFormInstanceId() {
		return formInstanceId;
	}

	public void setFormInstanceId(String formInstanceId) {
		this.formInstanceId = formInstanceId;
	}

	public String getFormCreateActivityId() {
		return formCreateActivityId;
	}

	public void setFormCreateActivityId(String formCreateActivityId) {
		this.formCreateActivityId = formCreateActivityId;
	}

	public String getFormNo() {
		return formNo;
	}

	public void setFormNo(String formNo) {
		this.formNo = formNo;
	}

	public String getFormTitle() {
		return formTitle;
	}

	public void setFormTitle(String formTitle) {
		this.formTitle = formTitle;
	}

	public String getDefaultVisibility() {
		return defaultVisibility;
	}

	public void setDefaultVisibility(String defaultVisibility) {
		this.defaultVisibility = defaultVisibility;
	}

	/**
	 * process_state is not null, so a null value fails on flush; the meaning of each integer code
	 * is defined outside this class.
	 */
	public Integer getProcessState() {
		return processState;
	}

	public void setProcessState(Integer processState) {
		this.processState = processState;
	}

	public String getApplicantAccount() {
		return applicantAccount;
	}

	/**
	 * This account string is the only persisted link to the applicant; applicantUser is derived
	 * separately and is never saved.
	 */
	public void setApplicantAccount(String applicantAccount) {
		this.applicantAccount = applicantAccount;
	}

	public UserVo getApplicantUser() {
		return applicantUser;
	}

	public void setApplicantUser(UserVo applicantUser) {
		this.applicantUser = applicantUser;
	}

	public Date getLatestSubmitTime() {
		return latestSubmitTime;
	}

	/**
	 * The latest submit and operate times are nullable and nothing in this class updates them, so
	 * they change only when a caller sets them.
	 */
	public void setLatestSubmitTime(Date latestSubmitTime) {
		this.latestSubmitTime = latestSubmitTime;
	}

	public Date getLatestOperateTime() {
		return latestOperateTime;
	}

	public void setLatestOperateTime(Date latestOperateTime) {
		this.latestOperateTime = latestOperateTime;
	}

	public String getLatestAssignmentAccount() {
		return latestAssignmentAccount;
	}

	public void setLatestAssignmentAccount(String latestAssignmentAccount) {
		this.latestAssignmentAccount = latestAssignmentAccount;
	}

	public UserVo getLatestAssignment() {
		return latestAssignment;
	}

	public void setLatestAssignment(UserVo latestAssignment) {
		this.latestAssignment = latestAssignment;
	}

	/**
	 * latestNode is a nullable LAZY many-to-one, so it may be null when no node has been recorded,
	 * or a proxy that needs an open session.
	 */
	public ProcessTemplateNodeEntity getLatestNode() {
		return latestNode;
	}

	public void setLatestNode(ProcessTemplateNodeEntity latestNode) {
		this.latestNode = latestNode;
	}

	/**
	 * Returns the live set. This side owns the engine_process_instance_current_nodes join table,
	 * so adding or removing nodes here rewrites that table's rows on flush; the first iteration of
	 * a loaded set runs a query.
	 */
	public Set<ProcessTemplateNodeEntity> getCurrentNodes() {
		return currentNodes;
	}

	public void setCurrentNodes(Set<ProcessTemplateNodeEntity> currentNodes) {
		this.currentNodes = currentNodes;
	}

	public Set<ProcessAssignmentEntity> getCurrentAssignments() {
		return currentAssignments;
	}

	public void setCurrentAssignments(Set<ProcessAssignmentEntity> currentAssignments) {
		this.currentAssignments = currentAssignments;
	}

	/**
	 * records is the inverse side, mapped by ProcessInstanceOperateRecordEntity.processInstance.
	 * Adding to this set alone persists nothing; the child's processInstance must be set. Access
	 * is lazy and needs an open session.
	 */
	public Set<ProcessInstanceOperateRecordEntity> getRecords() {
		return records;
	}

	public void setRecords(Set<ProcessInstanceOperateRecordEntity> records) {
		this.records = records;
	}

	/**
	 * attachments is likewise mapped by the child's processInstance field, so only the
	 * attachment's own setter saves the link; this set is filled lazily on first access.
	 */
	public Set<ProcessInstanceAttachmentEntity> getAttachments() {
		return attachments;
	}

	public void setAttachments(Set<ProcessInstanceAttachmentEntity> attachments) {
		this.attachments = attachments;
	}

	public Date getEndTime() {
		return endTime;
	}

	/**
	 * endTime is nullable and remains null until a caller sets it.
	 */
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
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

	/**
	 * modify_time is not null, and this class has no callback that refreshes it, so every path
	 * that updates the instance must set it.
	 */
	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getProjectName() {
		return projectName;
	}

	/**
	 * The column's empty-string default only applies to inserts that leave the column out, so a
	 * non-null value is still needed before saving.
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
}
