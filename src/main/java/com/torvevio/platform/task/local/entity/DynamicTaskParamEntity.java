/*
 * JPA entity for one parameter of a dynamic task, stored in engine_dynamic_params with one row per
 * parameter. Each row points to its task and holds a type, an index and an optional string value.
 * The composite index on (dynamic_task, param_index) serves lookups of a task's parameters by
 * position.
 */
package com.torvevio.platform.task.local.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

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
 * 动态任务参数
 */
@ApiModel(value = "DynamicTaskParamEntity", description = "周期性动态任务可能的传递的参数，支持普通类型或者对象参数转换")
@Entity
@Table(name = "engine_dynamic_params", indexes = {
	@Index(columnList = "dynamic_task , param_index")
})
public class DynamicTaskParamEntity extends UuidEntity {
	// Fixed serialVersionUID keeps the serialized form of this entity compatible.
	private static final long serialVersionUID = -7525607821759678955L;

	/**
	 * 動態任務
	 */
	@ApiModelProperty(name = "dynamicTask", value = "对应的动态任务", required = true)
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DynamicTaskSchedulerEntity.class)
	@JoinColumn(name = "dynamic_task", nullable = false, columnDefinition = "varchar(255) COMMENT '对应的动态任务'")
	@SaturnColumn(description = "动态任务")
	private DynamicTaskSchedulerEntity dynamicTask;

	/**
	 * 参数类型
	 */
	@ApiModelProperty(name = "paramType", value = "参数类型，支持基本类型或者可序列化（json）的对象")
	@Column(name = "param_type", nullable = false, length = 255, columnDefinition = "varchar(255) COMMENT '参数类型，支持基本类型或者可序列化（json）的对象'")
	@SaturnColumn(description = "参数类型")
	private String paramType;

	/**
	 * 参数索引
	 */
	@ApiModelProperty(name = "paramIndex", value = "参数索引号，索引号从0开始。索引号必须填写，且不能重复")
	@Column(name = "param_index", nullable = false, columnDefinition = "int(11) COMMENT '参数索引号，索引号从0开始。索引号必须填写，且不能重复'")
	@SaturnColumn(description = "参数索引号")
	private Integer paramIndex;

	/**
	 * 参数值
	 */
	@ApiModelProperty(name = "paramValue", value = "参数值,如果是序列化的对象信息，请注意参数长度，可能没有值")
	@Column(name = "param_value", nullable = true, length = 1024, columnDefinition = "varchar(1024) COMMENT '参数值,如果是序列化的对象信息，请注意参数长度，可能没有值'")
	@SaturnColumn(description = "参数值")
	private String paramValue;

	/**
	 * @return the dynamicTask
	 */
	public DynamicTaskSchedulerEntity getDynamicTask() {
		// Because the association is lazy, this may return a proxy whose fields load only on
		// access, which needs an open persistence session.
		return dynamicTask;
	}

	/**
	 * @param dynamicTask the dynamicTask to set
	 */
	public void setDynamicTask(DynamicTaskSchedulerEntity dynamicTask) {
		this.dynamicTask = dynamicTask;
	}

	/**
	 * @return the paramType
	 */
	public String getParamType() {
		// Column is non-null and up to 255 characters; per its column description it names a basic
		// type or a JSON-serializable object.
		return paramType;
	}

	/**
	 * @param paramType the paramType to set
	 */
	public void setParamType(String paramType) {
		this.paramType = paramType;
	}

	/**
	 * @return the paramIndex
	 */
	public Integer getParamIndex() {
		// Column is non-null, so this must be set before saving; per its column description
		// indexes start at 0.
		return paramIndex;
	}

	/**
	 * @param paramIndex the paramIndex to set
	 */
	public void setParamIndex(Integer paramIndex) {
		this.paramIndex = paramIndex;
	}

	/**
	 * @return the paramValue
	 */
	public String getParamValue() {
		// Value is nullable and limited to 1024 characters, so a long JSON-serialized object may
		// not fit.
		return paramValue;
	}

	/**
	 * @param paramValue the paramValue to set
	 */
	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}

}
