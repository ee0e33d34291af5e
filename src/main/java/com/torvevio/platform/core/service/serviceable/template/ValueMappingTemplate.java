package com.torvevio.platform.core.service.serviceable.template;

import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.core.service.invoke.InvokeParams;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

/**
 * 值映射处理器
 *
 */
public interface ValueMappingTemplate {

	/**
	 * 针对当前设定的服务源，判定它是否属于当前处理器处理的范畴
	 * 
	 * @param targetClass  服务源的目标类型
	 * @param targetMethod 服务源方法
	 * @param parameter    方法参数
	 * @param index        参数索引号
	 * @return true 表示目标属于当前处理器
	 */
	boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index);

	/**
	 * 处理值映射
	 * 
	 * @param targetClass  服务源的目标类型
	 * @param targetMethod 服务源方法
	 * @param parameter    方法参数
	 * @param index        参数索引号
	 * @param paramName    参数名称
	 * @param invokeParams 调用参数
	 * @return 映射后的值
	 */
	Object mapping(Class<?> targetClass, Method targetMethod, Parameter parameter, int index, String paramName,
                   InvokeParams invokeParams);

	/**
	 * 检查参数上是否拥有{@link ServiceMethodParam}注解
	 * 
	 * @param parameter 方法参数
	 * @return true 表示拥有注解，以及不需要报错
	 */
	default boolean checkServiceMethodParamAnnotation(Parameter parameter) {
		// True only when ServiceMethodParam is present on the parameter. The match implementations
		// turn false into an IllegalArgumentException rather than a non-match.
		ServiceMethodParam serviceMethodParam = parameter.getAnnotation(ServiceMethodParam.class);
		return serviceMethodParam == null ? false : true;
	}
}
