/*
 * Maps one row of engine_process_check_record_item, a detail line under a check record. It links a
 * ProcessCheckRecordEntity to the check type, node key, node name and task ID being checked, and
 * keeps the result text, an integer state, the creation time and the project name. Callers fill it
 * through the setters before persisting. Every column here is declared not null, so each field
 * needs a value before the insert is flushed. The parent record is fetched lazily, and this entity
 * owns the process_check_record foreign key.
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
import javax.persistence.Table;

/**
 * 类功能描述:流程检测记录明细
 */
@Entity
@ApiModel(value = "ProcessCheckRecordItemEntity", description = "流程检测记录明细")
@Table(name = "engine_process_check_record_item")
@org.hibernate.annotations.Table(appliesTo = "engine_process_check_record_item", comment = "流程检测记录明细")
public class ProcessCheckRecordItemEntity extends UuidEntity {

	/**
	 * Pins the Java serialization version; changing the value makes instances serialized under the
	 * old value fail to deserialize.
	 */
	private static final long serialVersionUID = 4906620184356622719L;

	/**
	 * 检测记录
	 */
	@ApiModelProperty(name = "processCheckRecord", value = "检测记录")
	@SaturnColumn(description = "检测记录")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "process_check_record", nullable = false, columnDefinition = "varchar(255) COMMENT '检测记录'")
	private ProcessCheckRecordEntity processCheckRecord;

	/**
	 * 检测类型
	 */
	@ApiModelProperty(name = "checkType", value = "检测类型")
	@SaturnColumn(description = "检测类型")
	@Column(name = "check_type", nullable = false, columnDefinition = "varchar(255) COMMENT '检测类型'")
	private String checkType;

	/**
	 * 节点key
	 */
	@ApiModelProperty(name = "nodeKey", value = "节点key")
	@SaturnColumn(description = "节点key")
	@Column(name = "node_key", nullable = false, columnDefinition = "varchar(255) COMMENT '节点key'")
	private String nodeKey;

	/**
	 * 节点名称
	 */
	@ApiModelProperty(name = "nodeName", value = "节点名称")
	@SaturnColumn(description = "节点名称")
	@Column(name = "node_name", nullable = false, columnDefinition = "varchar(255) COMMENT '节点名称'")
	private String nodeName;

	/**
	 * 任务ID
	 */
	@ApiModelProperty(name = "taskId", value = "任务ID")
	@SaturnColumn(description = "任务ID")
	@Column(name = "task_id", nullable = false, columnDefinition = "varchar(255) COMMENT '任务ID'")
	private String taskId;

	/**
	 * 检测结果
	 */
	@ApiModelProperty(name = "result", value = "检测结果")
	@SaturnColumn(description = "检测结果")
	@Column(name = "result", nullable = false, columnDefinition = "longtext COMMENT '检测结果'")
	private String result;

	/**
	 * 状态
	 */
	@ApiModelProperty(name = "state", value = "状态")
	@SaturnColumn(description = "状态")
	@Column(name = "state", nullable = false, columnDefinition = "int(11) COMMENT '状态'")
	private Integer state;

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
	 * The parent is mapped LAZY, so Hibernate may return an uninitialized proxy here; reading its
	 * fields after the session has closed throws LazyInitializationException.
	 */
	public ProcessCheckRecordEntity getProcessCheckRecord() {
		return processCheckRecord;
	}

	/**
	 * This side owns the process_check_record foreign key, so whatever is set here is what gets
	 * written when the entity is flushed; the column is not null, so an item cannot be saved
	 * without a parent.
	 */
	public void setProcessCheckRecord(ProcessCheckRecordEntity processCheckRecord) {
		this.processCheckRecord = processCheckRecord;
	}

	public String getCheckType() {
		return checkType;
	}

	public void setCheckType(String checkType) {
		this.checkType = checkType;
	}

	public String getNodeKey() {
		return nodeKey;
	}

	public void setNodeKey(String nodeKey) {
		this.nodeKey = nodeKey;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getResult() {
		return result;
	}

	/**
	 * The result column is longtext, so the value is not bounded by the 255 characters that limit
	 * the varchar columns of this entity.
	 */
	public void setResult(String result) {
		this.result = result;
	}

	public Integer getState() {
		return state;
	}

	/**
	 * The state column is not null, so a null Integer fails on insert; this class does not define
	 * what the codes mean.
	 */
	public void setState(Integer state) {
		this.state = state;
	}

	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * The Date reference is stored as given, not copied, so later changes to the caller's Date
	 * object change this entity; the datetime(3) column keeps millisecond precision.
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getProjectName() {
		return projectName;
	}

	/**
	 * The column's DDL default of an empty string only applies to inserts that leave the column
	 * out, so this field still needs a non-null value before persisting.
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
}
