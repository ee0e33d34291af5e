/*
 * Gives a parameter declared exactly as InvokeParams the whole invoke params object of the current
 * call, so the target method can read any value itself.
 */
package com.torvevio.platform.core.service.serviceable.template;

import com.torvevio.platform.core.service.invoke.InvokeParams;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.springframework.stereotype.Component;

/**
 * InvokeParams类型值映射处理器：目标方法直接得到本次调用的全部参数
 */
@Component
public class InvokeParamsValueMappingTemplate implements ValueMappingTemplate {

  @Override
  public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
    // An exact type comparison, so Object or any subclass does not match.
    return parameter.getType() == InvokeParams.class;
  }

  @Override
  public Object mapping(Class<?> targetClass, Method targetMethod, Parameter parameter, int index, String paramName,
      InvokeParams invokeParams) {
    // The call's own instance is passed, so changes the method makes to it are visible afterwards.
    return invokeParams;
  }
}
