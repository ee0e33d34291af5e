/*
 * Maps one temporary argument of a dynamic task to a row of engine_dynamic_temporary_params, with
 * columns that mirror DynamicTaskParamEntity field for field. Each row points to its
 * DynamicTaskSchedulerEntity through the dynamic_task foreign key and records a type name, a
 * zero-based index and an optional string value. The non-unique index on dynamic_task and
 * param_index covers queries by task and position.
 */
package com.torvevio.nebula.task.local.entity;

import com.torvevio.platform.common.entity.UuidEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Temporary arguments for a dynamic task, kept in their own table apart from
 * engine_dynamic_params.
 */
@ApiModel(value = "DynamicTaskTemporaryParamEntity", description = "周期性动态任务可能的传递的临时参数，支持普通类型或者对象参数转换")
@Entity
@Table(name = "engine_dynamic_temporary_params", indexes = {@Index(columnList = "dynamic_task , param_index")})
public class DynamicTaskTemporaryParamEntity extends UuidEntity {
	// Fixed so that serialized instances stay readable after field changes.
	private static final long serialVersionUID = 7403843902866783127L;

	// Lazily loaded; resolving the task needs an open persistence context.
	@ApiModelProperty(name = "dynamicTask", value = "对应的动态任务", required = true)
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DynamicTaskSchedulerEntity.class)
	@JoinColumn(name = "dynamic_task", nullable = false, columnDefinition = "varchar(255) COMMENT '对应的动态任务'")
	private DynamicTaskSchedulerEntity dynamicTask;

	// A non-null type name of up to 255 characters, stored as text beside the value.
	@ApiModelProperty(name = "paramType", value = "参数类型，支持基本类型或者可序列化（json）的对象")
	@Column(name = "param_type", nullable = false, length = 255, columnDefinition = "varchar(255) COMMENT '参数类型，支持基本类型或者可序列化（json）的对象'")
	private String paramType;

	// Zero-based, and numbered separately from the task's non-temporary parameters.
	@ApiModelProperty(name = "paramIndex", value = "参数索引号，索引号从0开始。索引号必须填写，且不能重复")
	@Column(name = "param_index", nullable = false, columnDefinition = "int(11) COMMENT '参数索引号，索引号从0开始。索引号必须填写，且不能重复'")
	private Integer paramIndex;

	// Nullable and capped at 1024 characters, so long serialized objects do not fit.
	@ApiModelProperty(name = "paramValue", value = "参数值,如果是序列化的对象信息，请注意参数长度，可能没有值")
	@Column(name = "param_value", nullable = true, length = 1024, columnDefinition = "varchar(1024) COMMENT '参数值,如果是序列化的对象信息，请注意参数长度，可能没有值'")
	private String paramValue;

	
	public DynamicTaskSchedulerEntity getDynamicTask() {
		return dynamicTask;
	}


	// The task set here decides which row dynamic_task joins to, and it must be non-null before a
	// flush because the join column is not nullable.
	public void setDynamicTask(DynamicTaskSchedulerEntity dynamicTask) {
		this.dynamicTask = dynamicTask;
	}


	public String getParamType() {
		return paramType;
	}


	public void setParamType(String paramType) {
		this.paramType = paramType;
	}


	public Integer getParamIndex() {
		return paramIndex;
	}


	// Stores the position as given, for example 1 for a task's second temporary argument; null
	// cannot be flushed because the column is not nullable.
	public void setParamIndex(Integer paramIndex) {
		this.paramIndex = paramIndex;
	}


	public String getParamValue() {
		return paramValue;
	}


	// Null is accepted and persisted as no value, while strings longer than 1024 characters exceed
	// the column.
	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}

}
