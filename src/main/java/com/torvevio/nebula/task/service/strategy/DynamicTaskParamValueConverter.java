package com.torvevio.nebula.task.service.strategy;

import java.lang.reflect.Type;

/**
 * 对动态定时任务中的方法参数进行统一化处理接口
 * <p>
 * description：从最终的设计角度来讲，所有表达调用方法中的方法参数，都应该支持json格式的文字化操作，但是在方法多参数的情况下，为了提高效率， 是有必要进行特殊的处理或者优化的。
 * 对于一些复杂化或有特殊处理要求的调用参数，可以使用此接口进行方法参数的特殊处理
 * 
 *
 */
public interface DynamicTaskParamValueConverter {

  /**
   * Returns false unless an implementation overrides it. What serialize writes for a given index
   * and type must be what deserialize can read back.
   */
  default boolean isDefault() {
    return false;
  }

  /**
   * 判定是否可以进行转换处理
   *
   * @param index
   * @param genericParameterType
   * @return
   */
  boolean canConverter(int index, Type genericParameterType);

  /**
   * 当前参数值信息序列化
   *
   * @param index
   * @param genericParameterType
   * @param parameterValue
   * @return
   */
  String serialize(int index, Type genericParameterType, Object parameterValue);

  /**
   * 当前参数值信息反序列化
   * <p>
   * description：定时任务执行时，方法参数会从串转换到正常的方法参数情况， 不同的不同的方法参数，会有不同的参数类型原型或者操作策略，需要通过统一的转换接口进行统一的处理，本接口 即用于此
   * 
   * @param index
   * @param genericParameterType
   * @param parameterAlias
   * @return
   */
  Object deserialize(int index, Type genericParameterType, String parameterAlias);

}
