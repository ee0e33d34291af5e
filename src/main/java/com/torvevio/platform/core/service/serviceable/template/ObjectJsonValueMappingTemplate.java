/*
 * Converts the call's JSON data into a parameter whose type is a non-array class under the
 * platform package, using fastjson's conversion. A class outside that package, or any array, is
 * left to other templates. A conversion error is reported as a bad argument.
 */
package com.torvevio.platform.core.service.serviceable.template;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.service.invoke.InvokeParams;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.springframework.stereotype.Component;

/**
 * 业务对象（本平台的模型类，如各种Vo）类型的值映射处理器：参数值取自调用参数中的json数据
 */
@Component
public class ObjectJsonValueMappingTemplate implements ValueMappingTemplate {

  /**
   * The trailing dot keeps packages such as "com.torvevio.platformx" from matching.
   */
  private static final String PLATFORM_PACKAGE = "com.torvevio.platform.";

  @Override
  public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
    Class<?> parameterType = parameter.getType();
    // InvokeParams lives under the same package prefix, so it is excluded by name to leave it to
    // its own template.
    if (parameterType.isArray() || parameterType == InvokeParams.class || !parameterType.getName().startsWith(PLATFORM_PACKAGE)) {
      return false;
    }
    return true;
  }

  @Override
  public Object mapping(Class<?> targetClass, Method targetMethod, Parameter parameter, int index, String paramName,
      InvokeParams invokeParams) {
    JSONObject jsonData = invokeParams.getJsonData();
    if (jsonData == null) {
      // Without JSON data the parameter gets null.
      return null;
    }
    try {
      return JSONObject.toJavaObject(jsonData, parameter.getType());
    } catch (RuntimeException e) {
      // Conversion failures are rethrown as IllegalArgumentException, with the original exception
      // kept as the cause.
      throw new IllegalArgumentException("错误的json信息，请检查传参!!", e);
    }
  }
}
