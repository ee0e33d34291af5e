/*
 * Builds a Spring Pageable for parameters declared exactly as Pageable. It first looks up a ready
 * Pageable under the parameter's name. Failing that, it assembles one from the page and size
 * values.
 */
package com.torvevio.platform.core.service.serviceable.template;

import com.torvevio.platform.core.service.invoke.InvokeParams;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

/**
 * Pageable类型值映射处理器：取调用参数中以参数名给出的Pageable对象，
 * 否则按调用参数中的page、size（默认第0页、每页50条，与控制器的@PageableDefault(50)一致）构造
 */
@Component
public class PageableValueMappingTemplate implements ValueMappingTemplate {

  @Override
  public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
    return parameter.getType() == Pageable.class;
  }

  @Override
  public Object mapping(Class<?> targetClass, Method targetMethod, Parameter parameter, int index, String paramName,
      InvokeParams invokeParams) {
    // A null or empty parameter name falls back to the key "pageable".
    Object value = invokeParams.getInvokeParam(paramName == null || paramName.isEmpty() ? "pageable" : paramName);
    // A value under that key that is not a Pageable is ignored.
    if (value instanceof Pageable) {
      return value;
    }
    Object page = invokeParams.getInvokeParam("page");
    Object size = invokeParams.getInvokeParam("size");
    // For example, page "2" and size "20" give PageRequest.of(2, 20), and both missing give (0,
    // 50); text such as "1.0" throws NumberFormatException, and Spring rejects a negative page or
    // a size below 1.
    return PageRequest.of(page == null ? 0 : Integer.parseInt(page.toString()), size == null ? 50 : Integer.parseInt(size.toString()));
  }
}
