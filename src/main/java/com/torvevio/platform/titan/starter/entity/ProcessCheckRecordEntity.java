/*
 * A JPA entity stored in engine_process_check_record, taking its id from UuidEntity. It holds one
 * required lazy link to a process template. Plain string ids point to the definition, the test
 * definition and the test instance, and params and result are stored as longtext. Its items set is
 * the inverse side, mapped by processCheckRecord on the item entity, so the items own the foreign
 * key. The creator is stored as createAccount, while createUser is transient and is filled only by
 * code.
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
 * 类功能描述:流程检测记录
 */
@Entity
@ApiModel(value = "ProcessCheckRecordEntity", description = "流程检测记录")
@Table(name = "engine_process_check_record")
@org.hibernate.annotations.Table(appliesTo = "engine_process_check_record", comment = "流程检测记录")
public class ProcessCheckRecordEntity extends UuidEntity {

	/**
	 * The fixed value stops Java serialization from deriving an id from the class shape.
	 */
	private static final long serialVersionUID = -1178450620735716229L;

	/**
	 * 流程模版
	 */
	@ApiModelProperty(name = "processTemplate", value = "流程模版")
	@SaturnColumn(description = "流程模版")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "process_template", nullable = false, columnDefinition = "varchar(255) COMMENT '流程模版'")
	private ProcessTemplateEntity processTemplate;

	/**
	 * 标题
	 */
	@ApiModelProperty(name = "title", value = "标题")
	@SaturnColumn(description = "标题")
	@Column(name = "title", columnDefinition = "varchar(255) COMMENT '标题'")
	private String title;

	/**
	 * 流程定义ID
	 */
	@ApiModelProperty(name = "processDefId", value = "流程定义ID")
	@SaturnColumn(description = "流程定义ID")
	@Column(name = "process_def_id", columnDefinition = "varchar(255) COMMENT '流程定义ID'")
	private String processDefId;

	/**
	 * 检测用的流程定义ID
	 */
	@ApiModelProperty(name = "testProcessDefId", value = "检测用的流程定义ID")
	@SaturnColumn(description = "检测用的流程定义ID")
	@Column(name = "test_process_def_id", columnDefinition = "varchar(255) COMMENT '检测用的流程定义ID'")
	private String testProcessDefId;

	/**
	 * 检测用的流程实例ID
	 */
	@ApiModelProperty(name = "processInstanceId", value = "检测用的流程实例ID")
	@SaturnColumn(description = "检测用的流程实例ID")
	@Column(name = "process_instance_id", columnDefinition = "varchar(255) COMMENT '检测用的流程实例ID'")
	private String processInstanceId;

	/**
	 * 检测参数
	 */
	@ApiModelProperty(name = "params", value = "检测参数")
	@SaturnColumn(description = "检测参数")
	@Column(name = "params", columnDefinition = "longtext COMMENT '检测参数'")
	private String params;

	/**
	 * 检测结果
	 */
	@ApiModelProperty(name = "result", value = "检测结果")
	@SaturnColumn(description = "检测结果")
	@Column(name = "result", columnDefinition = "longtext COMMENT '检测结果'")
	private String result;

	/**
	 * 状态:0=未结束1=已结束2=异常
	 */
	@ApiModelProperty(name = "state", value = "状态:0=未结束1=已结束2=异常")
	@SaturnColumn(description = "状态:0=未结束1=已结束2=异常")
	@Column(name = "state", columnDefinition = "int(11) COMMENT '状态:0=未结束1=已结束2=异常'")
	private Integer state;

	/**
	 * 检测明细
	 */
	@ApiModelProperty(name = "processCheckRecordItems", value = "检测明细")
	@SaturnColumn(description = "检测明细")
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "processCheckRecord")
	private Set<ProcessCheckRecordItemEntity> processCheckRecordItems;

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
	 * 项目名
	 */
	@ApiModelProperty(name = "projectName", value = "项目名")
	@SaturnColumn(description = "项目名")
	@Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' COMMENT '项目名'")
	private String projectName;

	/**
	 * Because the link is fetched lazily, this can return an uninitialized proxy, which must be
	 * read while the session is still open.
	 */
	public ProcessTemplateEntity getProcessTemplate() {
		return processTemplate;
	}

	/**
	 * process_template is NOT NULL, so a record without a template fails on insert.
	 */
	public void setProcessTemplate(ProcessTemplateEntity processTemplate) {
		this.processTemplate = processTemplate;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getProcessDefId() {
		return processDefId;
	}

	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}

	public String getTestProcessDefId() {
		return testProcessDefId;
	}

	/**
	 * This is stored as a plain string rather than a foreign key, so nothing here checks that the
	 * definition exists.
	 */
	public void setTestProcessDefId(String testProcessDefId) {
		this.testProcessDefId = testProcessDefId;
	}

	public String getProcessInstanceId() {
		return processInstanceId;
	}

	/**
	 * This holds only the instance id as a string, so no association loads the instance.
	 */
	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public String getParams() {
		return params;
	}

	/**
	 * The text is stored as it is in a longtext column; this entity neither parses nor checks its
	 * format.
	 */
	public void setParams(String params) {
		this.params = params;
	}

	public String getResult() {
		return result;
	}

	/**
	 * The result is stored as unparsed longtext, and this class does not tie it to state.
	 */
	public void setResult(String result) {
		this.result = result;
	}

	public Integer getState() {
		return state;
	}

	/**
	 * Unlike the carbon copy state, this column is nullable, and nothing here limits the value to
	 * 0, 1 or 2.
	 */
	public void setState(Integer state) {
		this.state = state;
	}

	/**
	 * The set is fetched lazily, and it is null on a new entity until it is set or loaded.
	 */
	public Set<ProcessCheckRecordItemEntity> getProcessCheckRecordItems() {
		return processCheckRecordItems;
	}

	/**
	 * This is the inverse side with no cascade declared, so replacing the set changes no item's
	 * processCheckRecord and saves no item; items must be linked and saved from their own side.
	 */
	public void setProcessCheckRecordItems(Set<ProcessCheckRecordItemEntity> processCheckRecordItems) {
		this.processCheckRecordItems = processCheckRecordItems;
	}

	public String getCreateAccount() {
		return createAccount;
	}

	/**
	 * create_account is NOT NULL, so this must be set before saving.
	 */
	public void setCreateAccount(String createAccount) {
		this.createAccount = createAccount;
	}

	public UserVo getCreateUser() {
		return createUser;
	}

	/**
	 * Nothing here persists this value; it is a transient copy that is usually derived from
	 * createAccount.
	 */
	public void setCreateUser(UserVo createUser) {
		this.createUser = createUser;
	}

	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * create_time is NOT NULL and this entity assigns no default value, so it must be set before
	 * saving.
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getProjectName() {
		return projectName;
	}

	/**
	 * Hibernate's full-column INSERT bypasses the '' default, so a null project name breaks NOT
	 * NULL.
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
}
