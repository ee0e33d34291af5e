/*
 * Describes one argument of a dynamic task method: its declared type, its zero-based position and
 * its value. A task's argument list is made of several of these, and the index is described as the
 * fallback used only when arguments cannot be matched automatically.
 */
package com.torvevio.nebula.task.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 统一化的动态任务方法参数的格式对象
 * <p>
 * description：在动态任务方法参数的修饰中，通常会有如下几种类型的参数要素我们需要用vo对象进行描述 1、动态任务调用的方法参数的类型（因为方法可能会发生变化，原来的公有方法变成了私有方法，或方法参数绑定版本不一致等，因此，
 * 我们需要知道方法在调用时参数的类型），主要使用class类型进行记录>
 * <p>
 * 2、方法参数在调用方法时候的位置（方法调用的位置都是与方法的参数位置先关联的，因此，提示调用的方法参数在语法上的位置有利于我们对方法的调用时候 进行匹配）
 * <p>
 * 3、方法参数的数据信息，我们需要将方法的参数值告诉给系统，方便任务节点执行的时候对方法的各个参数的值进行加载与初始化>
 * <p>
 * 基于以上几点，我们对执行的动态任务的方法的参数进行有效的描述使用
 * 
 *
 */
@ApiModel(value = "DynamicTaskParamVo", description = "周期性动态任务可能的传递的参数，支持普通类型或者对象参数转换")
public class DynamicTaskParamVo extends UuidVo {

  /**
   * Fixed serial version so the class can change without altering the serialized form's identity.
   */
  private static final long serialVersionUID = -7525607821759678955L;

  @ApiModelProperty(name = "paramType", value = "参数类型，支持基本类型或者可序列化（json）的对象")
  private Class<?> paramType;

  /**
   * An Integer rather than an int, so it can stay null when automatic matching is enough; for
   * example 0 names the first argument.
   */
  @ApiModelProperty(name = "paramIndex", value = "参数索引号，索引号从0开始，当方法参数无法自动匹配的时候，才会使用索引号进行匹配")
  private Integer paramIndex;

  /**
   * Held as Object so it can be a plain value or an object serialized to JSON; large objects
   * produce long stored values.
   */
  @ApiModelProperty(name = "paramValue", value = "参数值,如果是序列化的对象信息，请注意参数长度")
  private Object paramValue;

  /**
   * Leaves all three fields null; they are then filled through the setters.
   */
  public DynamicTaskParamVo() {

  }

  /**
   * The index argument fills paramIndex, in the order type, position, value.
   */
  public DynamicTaskParamVo(Class<?> paramType, Integer index, Object paramValue) {
    this.paramType = paramType;
    this.paramIndex = index;
    this.paramValue = paramValue;
  }

  public Class<?> getParamType() {
    return paramType;
  }

  public void setParamType(Class<?> paramType) {
    this.paramType = paramType;
  }

  public Integer getParamIndex() {
    return paramIndex;
  }

  public void setParamIndex(Integer paramIndex) {
    this.paramIndex = paramIndex;
  }

  public Object getParamValue() {
    return paramValue;
  }

  public void setParamValue(Object paramValue) {
    this.paramValue = paramValue;
  }

}
