/*
 * Maps each row of engine_process_template to a JPA entity for one version of a process template:
 * key, version number, latest and latest-deployed flags, engine definition id, deploy data,
 * process XML, form settings and audit columns. The group is an owning, lazy many-to-one join on
 * process_group. The permission, node and listener sets are inverse one-to-many sides, owned by
 * the processTemplate field of their child entities. The variable set and both user value objects
 * are transient, so they are never stored and stay null after loading until a caller fills them.
 * The accessors only read and assign fields.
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
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 类功能描述:流程模版的定义
 */
@Entity
@ApiModel(value = "ProcessTemplateEntity", description = "流程模版的定义")
@Table(name = "engine_process_template")
@org.hibernate.annotations.Table(appliesTo = "engine_process_template", comment = "流程模版的定义")
public class ProcessTemplateEntity extends UuidEntity {

	/**
	 * Fixed stream identifier used by Java serialization; changing it makes instances serialized
	 * under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -2386719043120875517L;

	/**
	 * 流程key
	 */
	@ApiModelProperty(name = "processKey", value = "流程key")
	@SaturnColumn(description = "流程key")
	@Column(name = "process_key", nullable = false, columnDefinition = "varchar(255) COMMENT '流程key'")
	private String processKey;

	/**
	 * 流程名称
	 */
	@ApiModelProperty(name = "processName", value = "流程名称")
	@SaturnColumn(description = "流程名称")
	@Column(name = "process_name", nullable = false, columnDefinition = "varchar(255) COMMENT '流程名称'")
	private String processName;

	/**
	 * 流程描述
	 */
	@ApiModelProperty(name = "processDoc", value = "流程描述")
	@SaturnColumn(description = "流程描述")
	@Column(name = "process_doc", columnDefinition = "varchar(255) COMMENT '流程描述'")
	private String processDoc;

	/**
	 * 版本号
	 */
	@ApiModelProperty(name = "cversion", value = "版本号")
	@SaturnColumn(description = "版本号")
	@Column(name = "cversion", nullable = false, columnDefinition = "int(11) COMMENT '版本号'")
	private Integer cversion;

	/**
	 * 是否最新版本
	 */
	@ApiModelProperty(name = "isLastVersion", value = "是否最新版本")
	@SaturnColumn(description = "是否最新版本")
	@Column(name = "is_last_version", columnDefinition = "bit(1) COMMENT '是否最新版本'")
	private Boolean isLastVersion;

	/**
	 * 是否最新发布的版本
	 */
	@ApiModelProperty(name = "isLastDeployedVersion", value = "是否最新发布的版本")
	@SaturnColumn(description = "是否最新发布的版本")
	@Column(name = "is_last_deployed_version", columnDefinition = "bit(1) COMMENT '是否最新发布的版本'")
	private Boolean isLastDeployedVersion;

	/**
	 * 流程定义ID(引擎)
	 */
	@ApiModelProperty(name = "processDefinitionId", value = "流程定义ID(引擎)")
	@SaturnColumn(description = "流程定义ID(引擎)")
	@Column(name = "process_definition_id", columnDefinition = "varchar(255) COMMENT '流程定义ID(引擎)'")
	private String processDefinitionId;

	/**
	 * 发布时间
	 */
	@ApiModelProperty(name = "deployTime", value = "发布时间")
	@SaturnColumn(description = "发布时间")
	@Column(name = "deploy_time", columnDefinition = "datetime(3) COMMENT '发布时间'")
	private Date deployTime;

	/**
	 * 模版状态:0=草稿1=已发布
	 */
	@ApiModelProperty(name = "processState", value = "模版状态:0=草稿1=已发布")
	@SaturnColumn(description = "模版状态:0=草稿1=已发布")
	@Column(name = "process_state", nullable = false, columnDefinition = "int(11) COMMENT '模版状态:0=草稿1=已发布'")
	private Integer processState;

	/**
	 * 流程文件内容
	 */
	@ApiModelProperty(name = "processXml", value = "流程文件内容")
	@SaturnColumn(description = "流程文件内容")
	@Column(name = "process_xml", columnDefinition = "longtext COMMENT '流程文件内容'")
	private String processXml;

	/**
	 * 流程文件相对路径
	 */
	@ApiModelProperty(name = "filePath", value = "流程文件相对路径")
	@SaturnColumn(description = "流程文件相对路径")
	@Column(name = "file_path", columnDefinition = "varchar(255) COMMENT '流程文件相对路径'")
	private String filePath;

	/**
	 * 流程文件名
	 */
	@ApiModelProperty(name = "fileName", value = "流程文件名")
	@SaturnColumn(description = "流程文件名")
	@Column(name = "file_name", columnDefinition = "varchar(255) COMMENT '流程文件名'")
	private String fileName;

	/**
	 * 表单类型
	 */
	@ApiModelProperty(name = "formType", value = "表单类型")
	@SaturnColumn(description = "表单类型")
	@Column(name = "form_type", nullable = false, columnDefinition = "int(11) COMMENT '表单类型'")
	private Integer formType;

	/**
	 * 表单名称
	 */
	@ApiModelProperty(name = "formName", value = "表单名称")
	@SaturnColumn(description = "表单名称")
	@Column(name = "form_name", columnDefinition = "varchar(255) COMMENT '表单名称'")
	private String formName;

	/**
	 * 表单版本
	 */
	@ApiModelProperty(name = "formVersion", value = "表单版本")
	@SaturnColumn(description = "表单版本")
	@Column(name = "form_version", columnDefinition = "varchar(255) COMMENT '表单版本'")
	private String formVersion;

	/**
	 * 表单模版ID
	 */
	@ApiModelProperty(name = "formTemplateId", value = "表单模版ID")
	@SaturnColumn(description = "表单模版ID")
	@Column(name = "form_template_id", columnDefinition = "varchar(255) COMMENT '表单模版ID'")
	private String formTemplateId;

	/**
	 * 表单模版实例创建类型
	 */
	@ApiModelProperty(name = "formCreateType", value = "表单模版实例创建类型")
	@SaturnColumn(description = "表单模版实例创建类型")
	@Column(name = "form_create_type", columnDefinition = "int(11) COMMENT '表单模版实例创建类型'")
	private Integer formCreateType;

	/**
	 * 表单地址
	 */
	@ApiModelProperty(name = "formUrl", value = "表单地址")
	@SaturnColumn(description = "表单地址")
	@Column(name = "form_url", columnDefinition = "varchar(255) COMMENT '表单地址'")
	private String formUrl;

	/**
	 * 表单回调地址
	 */
	@ApiModelProperty(name = "formCallBackUrl", value = "表单回调地址")
	@SaturnColumn(description = "表单回调地址")
	@Column(name = "form_call_back_url", columnDefinition = "varchar(255) COMMENT '表单回调地址'")
	private String formCallBackUrl;

	/**
	 * 提交时执行的脚本
	 */
	@ApiModelProperty(name = "onSubmitScript", value = "提交时执行的脚本")
	@SaturnColumn(description = "提交时执行的脚本")
	@Column(name = "on_submit_script", columnDefinition = "varchar(255) COMMENT '提交时执行的脚本'")
	private String onSubmitScript;

	/**
	 * 流程分组
	 */
	@ApiModelProperty(name = "processGroup", value = "流程分组")
	@SaturnColumn(description = "流程分组")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "process_group", columnDefinition = "varchar(255) COMMENT '流程分组'")
	private ProcessGroupEntity processGroup;

	/**
	 * 流程模版权限
	 */
	@ApiModelProperty(name = "permissions", value = "流程模版权限")
	@SaturnColumn(description = "流程模版权限")
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "processTemplate")
	private Set<ProcessTemplatePermissionEntity> permissions;

	/**
	 * 流程模版节点
	 */
	@ApiModelProperty(name = "processTemplateNodes", value = "流程模版节点")
	@SaturnColumn(description = "流程模版节点")
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "processTemplate")
	private Set<ProcessTemplateNodeEntity> processTemplateNodes;

	/**
	 * 流程模版监听器
	 */
	@ApiModelProperty(name = "processTemplateListeners", value = "流程模版监听器")
	@SaturnColumn(description = "流程模版监听器")
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "processTemplate")
	private Set<ProcessTemplateListenerEntity> processTemplateListeners;

	/**
	 * 流程变量
	 */
	@ApiModelProperty(name = "variables", value = "流程变量")
	@SaturnColumn(description = "流程变量")
	@Transient
	private Set<ProcessVariableEntity> variables;

	/**
	 * 创建人
	 */
	@ApiModelProperty(name = "createAccount", value = "创建人")
	@SaturnColumn(description = "创建人")
	@Column(name = "create_account", nullable = false, columnDefinition = "varchar(255) COMMENT '创建人'")
	private String createAccount;

	/**
	 * 创建人信息
	 */
	@ApiModelProperty(name = "createUser", value = "创建人信息")
	@SaturnColumn(description = "创建人信息")
	@Transient
	private UserVo createUser;

	/**
	 * 创建时间
	 */
	@ApiModelProperty(name = "createTime", value = "创建时间")
	@SaturnColumn(description = "创建时间")
	@Column(name = "create_time", nullable = false, columnDefinition = "datetime(3) COMMENT '创建时间'")
	private Date createTime;

	/**
	 * 最后修改人
	 */
	@ApiModelProperty(name = "modifyAccount", value = "最后修改人")
	@SaturnColumn(description = "最后修改人")
	@Column(name = "modify_account", columnDefinition = "varchar(255) COMMENT '最后修改人'")
	private String modifyAccount;

	/**
	 * 最后修改人信息
	 */
	@ApiModelProperty(name = "modifyUser", value = "最后修改人信息")
	@SaturnColumn(description = "最后修改人信息")
	@Transient
	private UserVo modifyUser;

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

	public String getProcessKey() {
		return processKey;
	}

	public void setProcessKey(String processKey) {
		this.processKey = processKey;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getProcessDoc() {
		return processDoc;
	}

	public void setProcessDoc(String processDoc) {
		this.processDoc = processDoc;
	}

	public Integer getCversion() {
		return cversion;
	}

	/**
	 * Stored exactly as passed; this class never computes or increments the version number, and
	 * the column is declared non-nullable.
	 */
	public void setCversion(Integer cversion) {
		this.cversion = cversion;
	}

	/**
	 * The accessor pair is named getLastVersion/setLastVersion, so JavaBeans-based tools see a
	 * property called lastVersion, while the field and the Swagger property name use
	 * isLastVersion.
	 */
	public Boolean getLastVersion() {
		return isLastVersion;
	}

	public void setLastVersion(Boolean lastVersion) {
		this.isLastVersion = lastVersion;
	}

	/**
	 * Follows the same naming pattern, so bean tools see lastDeployedVersion. The column is
	 * nullable, so a freshly built entity returns null rather than false until a value is set.
	 */
	public Boolean getLastDeployedVersion() {
		return isLastDeployedVersion;
	}

	public void setLastDeployedVersion(Boolean lastDeployedVersion) {
		this.isLastDeployedVersion = lastDeployedVersion;
	}

	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	/**
	 * The column is nullable and nothing in this class derives the id, so it stays null until a
	 * caller assigns one.
	 */
	public void setProcessDefinitionId(String processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public Date getDeployTime() {
		return deployTime;
	}

	/**
	 * The datetime(3) column keeps millisecond precision, so a Date such as 10:15:30.123 keeps its
	 * milliseconds; the caller's Date instance is kept by reference.
	 */
	public void setDeployTime(Date deployTime) {
		this.deployTime = deployTime;
	}

	public Integer getProcessState() {
		return processState;
	}

	/**
	 * Only the integer is stored; no code here ties the state to deployTime or
	 * processDefinitionId, and each of them is assigned independently.
	 */
	public void setProcessState(Integer processState) {
		this.processState = processState;
	}

	public String getProcessXml() {
		return processXml;
	}

	/**
	 * Holds the whole process document in a longtext column, unlike the varchar(255) text fields
	 * of this entity, which cap values at 255 characters.
	 */
	public void setProcessXml(String processXml) {
		this.processXml = processXml;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Integer getFormType() {
		return formType;
	}

	/**
	 * formType is the only non-nullable form column, so it must be set even when the other form
	 * fields, which are all nullable, are left empty.
	 */
	public void setFormType(Integer formType) {
		this.formType = formType;
	}

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public String getFormVersion() {
		return formVersion;
	}

	public void setFormVersion(String formVersion) {
		this.formVersion = formVersion;
	}

	public String getFormTemplateId() {
		return formTemplateId;
	}

	public void setFormTemplateId(String formTemplateId) {
		this.formTemplateId = formTemplateId;
	}

	public Integer getFormCreateType() {
		return formCreateType;
	}

	public void setFormCreateType(Integer formCreateType) {
		this.formCreateType = formCreateType;
	}

	public String getFormUrl() {
		return formUrl;
	}

	public void setFormUrl(String formUrl) {
		this.formUrl = formUrl;
	}

	public String getFormCallBackUrl() {
		return formCallBackUrl;
	}

	public void setFormCallBackUrl(String formCallBackUrl) {
		this.formCallBackUrl = formCallBackUrl;
	}

	public String getOnSubmitScript() {
		return onSubmitScript;
	}

	/**
	 * Limited by its varchar(255) column; the text is stored verbatim and is neither run nor
	 * validated by this class.
	 */
	public void setOnSubmitScript(String onSubmitScript) {
		this.onSubmitScript = onSubmitScript;
	}

	/**
	 * Lazily fetched, so the returned object can be an uninitialised proxy whose fields load only
	 * while the persistence context that loaded this template is still open.
	 */
	public ProcessGroupEntity getProcessGroup() {
		return processGroup;
	}

	/**
	 * This side owns the process_group join column, so assigning a group here is what gets
	 * written; the column is nullable, so null leaves the template without a group.
	 */
	public void setProcessGroup(ProcessGroupEntity processGroup) {
		this.processGroup = processGroup;
	}

	/**
	 * Inverse side, mapped by processTemplate on ProcessTemplatePermissionEntity; the set is
	 * loaded lazily and may be null on a newly built entity.
	 */
	public Set<ProcessTemplatePermissionEntity> getPermissions() {
		return permissions;
	}

	/**
	 * Replacing or editing this set writes nothing, because links are stored only through the
	 * processTemplate field of each permission entity.
	 */
	public void setPermissions(Set<ProcessTemplatePermissionEntity> permissions) {
		this.permissions = permissions;
	}

	/**
	 * Inverse, lazily loaded collection of the node rows whose process_template column points to
	 * this template.
	 */
	public Set<ProcessTemplateNodeEntity> getProcessTemplateNodes() {
		return processTemplateNodes;
	}

	/**
	 * Assigning a set here does not attach the nodes; each ProcessTemplateNodeEntity must have its
	 * own processTemplate set for the link to be stored.
	 */
	public void setProcessTemplateNodes(Set<ProcessTemplateNodeEntity> processTemplateNodes) {
		this.processTemplateNodes = processTemplateNodes;
	}

	/**
	 * Like the node set, this inverse collection reflects the rows whose process_template column
	 * points here; adding a ProcessTemplateListenerEntity is stored only when its processTemplate
	 * is set.
	 */
	public Set<ProcessTemplateListenerEntity> getProcessTemplateListeners() {
		return processTemplateListeners;
	}

	public void setProcessTemplateListeners(Set<ProcessTemplateListenerEntity> processTemplateListeners) {
		this.processTemplateListeners = processTemplateListeners;
	}

	public Set<ProcessVariableEntity> getVariables() {
		return variables;
	}

	/**
	 * Transient: the set is never persisted or loaded, so after a template is read from the
	 * database it is null until a caller assigns it.
	 */
	public void setVariables(Set<ProcessVariableEntity> variables) {
		this.variables = variables;
	}

	public String getCreateAccount() {
		return createAccount;
	}

	/**
	 * Stores only the account string, in a non-nullable column; the matching user details live in
	 * the transient createUser field and are not derived from it here.
	 */
	public void setCreateAccount(String createAccount) {
		this.createAccount = createAccount;
	}

	public UserVo getCreateUser() {
		return createUser;
	}

	/**
	 * Transient value object kept apart from createAccount; nothing in this class keeps the two
	 * consistent.
	 */
	public void setCreateUser(UserVo createUser) {
		this.createUser = createUser;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getModifyAccount() {
		return modifyAccount;
	}

	/**
	 * The account column is nullable while modifyTime is not, so a template can be written with a
	 * modify time but no modifying account.
	 */
	public void setModifyAccount(String modifyAccount) {
		this.modifyAccount = modifyAccount;
	}

	public UserVo getModifyUser() {
		return modifyUser;
	}

	public void setModifyUser(UserVo modifyUser) {
		this.modifyUser = modifyUser;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	/**
	 * Stored by reference like the other Date setters; this class never refreshes it, so it
	 * advances only when a caller sets it.
	 */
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
