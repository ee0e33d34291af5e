/*
 * JPA entity recording one execution of a dynamic task, stored in engine_dynamic_task_log in the
 * empower_base schema. Each row links to its task and holds start and end times, a success flag
 * and optional error text. Many log rows can point to one task through the lazy many-to-one
 * association.
 */
package com.torvevio.platform.task.local.entity;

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
 * 动态任务执行的日志
 */
@ApiModel(value = "DynamicTaskSchedulerLogEntity", description = "技术中台，周期性或一次性动态任务的执行日志")
@Entity
@Table(name = "engine_dynamic_task_log", schema = "empower_base")
public class DynamicTaskSchedulerLogEntity extends UuidEntity {
	/**
	 * Fixed serialVersionUID keeps the serialized form of this entity compatible.
	 */
	private static final long serialVersionUID = 5631381311388517154L;

	/**
	 * 動態任務
	 */
	@ApiModelProperty(name = "dynamicTaskScheduler", value = "对应的动态任务", required = true)
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DynamicTaskSchedulerEntity.class)
	@JoinColumn(name = "dynamic_task", nullable = false, columnDefinition = "varchar(255) COMMENT '对应的动态任务'")
	@SaturnColumn(description = "对应的动态任务")
	private DynamicTaskSchedulerEntity dynamicTaskScheduler;

	/**
	 * 执行开始时间
	 */
	@ApiModelProperty(name = "startTime", value = "执行开始时间", required = true)
	@Column(name = "start_time", nullable = false, columnDefinition = "datetime COMMENT '对应的动态日志'")
	@SaturnColumn(description = "执行开始时间")
	private Date startTime;

	/**
	 * 执行结束时间
	 */
	@ApiModelProperty(name = "endTime", value = "执行结束时间", required = true)
	@Column(name = "end_time", nullable = false, columnDefinition = "datetime COMMENT '对应的动态日志'")
	@SaturnColumn(description = "执行结束时间")
	private Date endTime;

	/**
	 * 执行是否成功
	 */
	@ApiModelProperty(name = "success", value = "执行是否成功", required = true)
	@Column(name = "is_success", nullable = false, columnDefinition = "bit(1) COMMENT '对应的动态日志'")
	@SaturnColumn(description = "执行是否成功")
	private Boolean success;

	/**
	 * 可能的错误日志
	 */
	@ApiModelProperty(name = "errorContents", value = "可能的错误日志", required = false)
	@Column(name = "error_contents", length = 512, nullable = true, columnDefinition = "varchar(512) COMMENT '对应的动态日志'")
	@SaturnColumn(description = "可能的错误日志")
	private String errorContents;

	/**
	 * @return the dynamicTaskScheduler
	 */
	public DynamicTaskSchedulerEntity getDynamicTaskScheduler() {
		// The task association is lazy, so this may return a proxy that loads only within an open
		// persistence session.
		return dynamicTaskScheduler;
	}

	/**
	 * @param dynamicTaskScheduler the dynamicTaskScheduler to set
	 */
	public void setDynamicTaskScheduler(DynamicTaskSchedulerEntity dynamicTaskScheduler) {
		this.dynamicTaskScheduler = dynamicTaskScheduler;
	}

	/**
	 * @return the startTime
	 */
	public Date getStartTime() {
		// Stored as datetime in a non-null column, so a start time is required for every saved
		// row.
		return startTime;
	}

	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return the endTime
	 */
	public Date getEndTime() {
		// Also non-null, so a row can only be saved once an end time has been set.
		return endTime;
	}

	/**
	 * @param endTime the endTime to set
	 */
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/**
	 * @return the success
	 */
	public Boolean getSuccess() {
		// Boxed Boolean mapped to a non-null bit(1) column; it must be set to true or false before
		// saving.
		return success;
	}

	/**
	 * @param success the success to set
	 */
	public void setSuccess(Boolean success) {
		this.success = success;
	}

	/**
	 * @return the errorContents
	 */
	public String getErrorContents() {
		// Optional error text, nullable and sized to 512 characters by the column definition.
		return errorContents;
	}

	/**
	 * @param errorContents the errorContents to set
	 */
	public void setErrorContents(String errorContents) {
		this.errorContents = errorContents;
	}

}
