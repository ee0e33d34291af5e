/*
 * Maps invoke values onto Integer or int parameters, or arrays of them. The base class decides
 * whether the non-array or the array conversion applies. A match also requires the
 * ServiceMethodParam annotation. Both conversions go through one helper that handles numbers and
 * text.
 */
package com.torvevio.platform.core.service.serviceable.template;

import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.serviceable.template.base.AbstractPrimitiveValueMappingTemplate;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.apache.commons.lang3.Validate;
import org.springframework.stereotype.Component;

/**
 * Integer/int类型（包括数组形式）值映射处理器
 */
@Component
public class IntegerValueMappingTemplate extends AbstractPrimitiveValueMappingTemplate {

  @Override
  public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
    Class<?> parameterType = parameter.getType();
    // For an array only the component type counts, so int[] and Integer[] match; int[][] has
    // component int[] and does not.
    Class<?> type = parameterType.isArray() ? parameterType.getComponentType() : parameterType;
    if (type != Integer.class && type != int.class) {
      return false;
    }
    // Once the type fits, a missing annotation throws IllegalArgumentException instead of
    // returning false.
    Validate.isTrue(this.checkServiceMethodParamAnnotation(parameter), "设定服务源时Integer类型的参数[%s]，必须携带ServiceMethodParam注解", targetMethod.toString());
    return true;
  }

  @Override
  protected Object mappingNoArrayToNoArray(Class<?> targetClass, Method targetMethod, Parameter parameter, int index,
      String parameterName, InvokeParams invokeParams, Object values) {
    return toInteger(values);
  }

  @Override
  protected Object mappingArrayToArray(Class<?> targetClass, Method targetMethod, Parameter parameter, int index,
      String parameterName, InvokeParams invokeParams, Object values) {
    int length = Array.getLength(values);
    // The new array takes the declared component type, so int[] gets a primitive array.
    Object results = Array.newInstance(parameter.getType().getComponentType(), length);
    for (int vindex = 0; vindex < length; vindex++) {
      Integer item = toInteger(Array.get(values, vindex));
      // A null item is skipped for int[], because setting null into a primitive array throws and
      // the slot keeps 0; for example, values "1", null, " 3 " give [1, 0, 3] for int[] and [1,
      // null, 3] for Integer[].
      if (item != null || !parameter.getType().getComponentType().isPrimitive()) {
        Array.set(results, vindex, item);
      }
    }
    return results;
  }

  /**
   * A Number goes through intValue, which truncates (2.9 gives 2) and wraps longs beyond int
   * range; any other value is trimmed and parsed, so "abc", "" or "2.5" throw
   * NumberFormatException.
   */
  private Integer toInteger(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    return Integer.valueOf(value.toString().trim());
  }
}
