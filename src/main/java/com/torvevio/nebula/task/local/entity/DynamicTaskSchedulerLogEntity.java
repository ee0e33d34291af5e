/*
 * JPA entity for table engine_dynamic_task_log in schema empower_base. Each row records one
 * execution of a dynamic task: the owning task, start and end times, a success flag and optional
 * error text. The task link loads lazily, so DynamicTaskSchedulerLogRepository's detail queries
 * fetch-join it to return logs with their task loaded.
 */
package com.torvevio.nebula.task.local.entity;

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
 * <p>
 * 任务执行日志信息表
 * </p>
 * 
 * @ClassName DynamicTaskSchedulerLogEntity
 */
@ApiModel(value = "DynamicTaskSchedulerLogEntity", description = "技术中台，周期性或一次性动态任务的执行日志")
@Entity
@Table(name = "engine_dynamic_task_log", schema = "empower_base")
public class DynamicTaskSchedulerLogEntity extends UuidEntity {

	private static final long serialVersionUID = 5631381311388517154L;

	/**
	 * The dynamic_task join column holds the owning task's id and cannot be null, so a log cannot
	 * be saved without a task. DynamicTaskSchedulerLogRepository.deleteByDynamicTaskId deletes
	 * logs natively by this column.
	 */
	@ApiModelProperty(name = "dynamicTaskScheduler", value = "对应的动态任务", required = true)
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DynamicTaskSchedulerEntity.class)
	@JoinColumn(name = "dynamic_task", nullable = false, columnDefinition = "varchar(255) COMMENT '对应的动态任务'")
	@SaturnColumn(description = "对应的动态任务")
	private DynamicTaskSchedulerEntity dynamicTaskScheduler;

	@ApiModelProperty(name = "startTime", value = "执行开始时间", required = true)
	@Column(name = "start_time", nullable = false, columnDefinition = "datetime COMMENT '对应的动态日志'")
	@SaturnColumn(description = "执行开始时间")
	private Date startTime;

	/**
	 * Not nullable, so the end time must be set before the row is persisted.
	 */
	@ApiModelProperty(name = "endTime", value = "执行结束时间", required = true)
	@Column(name = "end_time", nullable = false, columnDefinition = "datetime COMMENT '对应的动态日志'")
	@SaturnColumn(description = "执行结束时间")
	private Date endTime;

	/**
	 * Held as a Boolean wrapper, but the column rejects null, so it must be set to true or false
	 * before saving.
	 */
	@ApiModelProperty(name = "success", value = "执行是否成功", required = true)
	@Column(name = "is_success", nullable = false, columnDefinition = "bit(1) COMMENT '对应的动态日志'")
	@SaturnColumn(description = "执行是否成功")
	private Boolean success;

	/**
	 * The only optional column. Text must fit 512 characters to match the varchar(512) definition.
	 */
	@ApiModelProperty(name = "errorContents", value = "可能的错误日志", required = false)
	@Column(name = "error_contents", length = 512, nullable = true, columnDefinition = "varchar(512) COMMENT '对应的动态日志'")
	@SaturnColumn(description = "可能的错误日志")
	private String errorContents;

	public DynamicTaskSchedulerEntity getDynamicTaskScheduler() {
		return dynamicTaskScheduler;
	}

	public void setDynamicTaskScheduler(DynamicTaskSchedulerEntity dynamicTaskScheduler) {
		this.dynamicTaskScheduler = dynamicTaskScheduler;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Boolean getSuccess() {
		return success;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}

	public String getErrorContents() {
		return errorContents;
	}

	public void setErrorContents(String errorContents) {
		this.errorContents = errorContents;
	}
}
