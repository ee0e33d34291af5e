/*
 * Carries one argument for a dynamic task: the argument's class, its zero-based position and its
 * value. The fields are filled either by the three-argument constructor or by the setters. None is
 * validated, so nulls are stored as given.
 */
package com.torvevio.platform.task.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 周期性动态任务可能的传递的参数，支持普通类型或者对象参数转换的VO信息实体
 *
 */
@ApiModel(value = "DynamicTaskParamVo", description = "周期性动态任务可能的传递的参数，支持普通类型或者对象参数转换")
public class DynamicTaskParamVo extends UuidVo {
	/**
	 * 默认序列化ID
	 */
	private static final long serialVersionUID = -7525607821759678955L;

	/**
	 * <p>
	 * paramType：参数类型，支持基本类型或者可序列化（json）的对象
	 * </p>
	 */
	@ApiModelProperty(name = "paramType", value = "参数类型，支持基本类型或者可序列化（json）的对象")
	private Class<?> paramType;

	/**
	 * paramIndex：参数索引号，索引号从0开始，当方法参数无法自动匹配的时候，才会使用索引号进行匹配
	 */
	@ApiModelProperty(name = "paramIndex", value = "参数索引号，索引号从0开始，当方法参数无法自动匹配的时候，才会使用索引号进行匹配")
	private Integer paramIndex;

	/**
	 * paramValue：参数值,如果是序列化的对象信息，请注意参数长度
	 */
	@ApiModelProperty(name = "paramValue", value = "参数值,如果是序列化的对象信息，请注意参数长度")
	private Object paramValue;

	/**
	 * Leaves all three fields null, for callers that fill the object through the setters.
	 */
	public DynamicTaskParamVo() {
	}

	/**
	 * 使用方法参数传递当前VO信息实体的基本参数信息，包含paramType、paramIndex、paramValue
	 * 
	 * @param paramType
	 * @param index
	 * @param paramValue
	 */
	public DynamicTaskParamVo(Class<?> paramType, Integer index, Object paramValue) {
		// The parameter named index goes into paramIndex, and each argument is stored by reference
		// as passed.
		this.paramType = paramType;
		this.paramIndex = index;
		this.paramValue = paramValue;
	}

	public Class<?> getParamType() {
		return paramType;
	}

	/**
	 * Setter：设置值
	 *
	 * @param paramType
	 *            值
	 */
	public void setParamType(Class<?> paramType) {
		this.paramType = paramType;
	}

	public Integer getParamIndex() {
		return paramIndex;
	}

	public void setParamIndex(Integer paramIndex) {
		this.paramIndex = paramIndex;
	}

	/**
	 * The value comes back as Object, so a caller must cast it to the class held in paramType.
	 */
	public Object getParamValue() {
		return paramValue;
	}

	/**
	 * Setter：设置值，如果是序列化的对象信息，请注意参数长度
	 *
	 * @param paramValue
	 *            值
	 */
	public void setParamValue(Object paramValue) {
		this.paramValue = paramValue;
	}

}
