/*
 * JPA entity that stores one positional parameter of a dynamic task as a row in
 * engine_dynamic_params, tied many-to-one to its DynamicTaskSchedulerEntity through the
 * dynamic_task column. The table index on dynamic_task plus param_index covers queries that filter
 * by task and then by position.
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

@ApiModel(value = "DynamicTaskParamEntity", description = "周期性动态任务可能的传递的参数，支持普通类型或者对象参数转换")
@Entity
@Table(name = "engine_dynamic_params", indexes = {@Index(columnList = "dynamic_task , param_index")})
public class DynamicTaskParamEntity extends UuidEntity {
	private static final long serialVersionUID = -7525607821759678955L;

	// Fetched lazily, so reading the task's fields outside an open persistence context can fail;
	// the join column is non-null, so a row cannot be saved without its task.
	@ApiModelProperty(name = "dynamicTask", value = "对应的动态任务", required = true)
	@ManyToOne(fetch = FetchType.LAZY, targetEntity = DynamicTaskSchedulerEntity.class)
	@JoinColumn(name = "dynamic_task", nullable = false, columnDefinition = "varchar(255) COMMENT '对应的动态任务'")
	private DynamicTaskSchedulerEntity dynamicTask;

	// Stored as free text, and nothing in this class checks it against paramValue.
	@ApiModelProperty(name = "paramType", value = "参数类型，支持基本类型或者可序列化（json）的对象")
	@Column(name = "param_type", nullable = false, length = 255, columnDefinition = "varchar(255) COMMENT '参数类型，支持基本类型或者可序列化（json）的对象'")
	private String paramType;

	// The declared table index is not unique, so this mapping does not itself reject two rows with
	// the same index for one task.
	@ApiModelProperty(name = "paramIndex", value = "参数索引号，索引号从0开始。索引号必须填写，且不能重复")
	@Column(name = "param_index", nullable = false, columnDefinition = "int(11) COMMENT '参数索引号，索引号从0开始。索引号必须填写，且不能重复'")
	private Integer paramIndex;

	// Nullable and limited to 1024 characters, so a serialized object longer than that does not
	// fit the column.
	@ApiModelProperty(name = "paramValue", value = "参数值,如果是序列化的对象信息，请注意参数长度，可能没有值")
	@Column(name = "param_value", nullable = true, length = 1024, columnDefinition = "varchar(1024) COMMENT '参数值,如果是序列化的对象信息，请注意参数长度，可能没有值'")
	private String paramValue;

	public DynamicTaskSchedulerEntity getDynamicTask() {
		return dynamicTask;
	}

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

	public void setParamIndex(Integer paramIndex) {
		this.paramIndex = paramIndex;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}

}
