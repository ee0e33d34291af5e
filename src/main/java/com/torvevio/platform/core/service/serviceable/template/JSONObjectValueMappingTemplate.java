/*
 * Passes the JSON data of the current call to any parameter declared exactly as fastjson's
 * JSONObject.
 */
package com.torvevio.platform.core.service.serviceable.template;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.service.invoke.InvokeParams;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.springframework.stereotype.Component;

/**
 * json对象（fastjson的JSONObject）类型的值映射处理器：参数值即调用参数中的json数据（如kuiper的动态表单数据）
 */
@Component
public class JSONObjectValueMappingTemplate implements ValueMappingTemplate {

  @Override
  public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
    // An exact type comparison, so Map, JSON or subclass parameters are not matched here.
    return parameter.getType() == JSONObject.class;
  }

  @Override
  public Object mapping(Class<?> targetClass, Method targetMethod, Parameter parameter, int index, String paramName,
      InvokeParams invokeParams) {
    // Parameter name and index are ignored, so every JSONObject parameter of one method receives
    // the same object, which may be null.
    return invokeParams.getJsonData();
  }
}
