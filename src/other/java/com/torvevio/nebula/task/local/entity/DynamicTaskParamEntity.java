/*
 * JPA entity for engine_dynamic_params, where each row holds one argument of a dynamic task. A
 * lazy many-to-one through the dynamic_task column links it to DynamicTaskSchedulerEntity, and the
 * row stores the argument's position, type name and value as a string. The index over dynamic_task
 * and param_index supports finding a task's arguments by position. It is not unique, so keeping
 * each index distinct within a task falls to the code that saves the rows.
 */
package com.torvevio.nebula.task.local.entity;

import com.torvevio.nebula.common.entity.UuidEntity;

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
 * 周期性动态任务可能的传递的参数，支持普通类型或者对象参数转换
 *
 */
@ApiModel(value = "DynamicTaskParamEntity", description = "周期性动态任务可能的传递的参数，支持普通类型或者对象参数转换")
@Entity
@Table(name = "engine_dynamic_params", indexes = {@Index(name = "engine_dynamic_p_idx1", columnList = "dynamic_task , param_index")})
public class DynamicTaskParamEntity extends UuidEntity {

    private static final long serialVersionUID = -7525607821759678955L;
    @ApiModelProperty(name = "dynamicTask", value = "对应的动态任务", required = true)
    @ManyToOne(fetch = FetchType.LAZY, targetEntity = DynamicTaskSchedulerEntity.class)
    @JoinColumn(name = "dynamic_task", nullable = false, columnDefinition = "VARCHAR2(255)")
    private DynamicTaskSchedulerEntity dynamicTask;

    @ApiModelProperty(name = "paramType", value = "参数类型，支持基本类型或者可序列化（json）的对象")
    @Column(name = "param_type", nullable = false, length = 255, columnDefinition = "VARCHAR2(255)")
    private String paramType;

    @ApiModelProperty(name = "paramIndex", value = "参数索引号，索引号从0开始。索引号必须填写，且不能重复")
    @Column(name = "param_index", nullable = false, columnDefinition = "INT")
    private Integer paramIndex;

    @ApiModelProperty(name = "paramValue", value = "参数值,如果是序列化的对象信息，请注意参数长度，可能没有值")
    @Column(name = "param_value", nullable = true, length = 1024, columnDefinition = "VARCHAR2(1024)")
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
