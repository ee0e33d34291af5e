/*
 * Resolves one method parameter's value by looking it up by name in the invocation parameters,
 * then hands it to a subclass hook chosen by whether the declared parameter type and the supplied
 * value are arrays. Subclasses implement both hooks, and mapping calls at most one of them per
 * parameter. Mismatched array shapes raise IllegalArgumentException instead of being converted.
 */
package com.torvevio.platform.core.service.serviceable.template.base;

import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.serviceable.template.ValueMappingTemplate;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 参数值解析实现
 * 
 *  1. 当参数类型与参数值都不是数组时，交由 mappingNoArrayToNoArray 处理
 *  2. 当参数类型与参数值都是数组时，交由 mappingArrayToArray 处理
 *  3. 上述条件以外，将抛出异常
 * </p>
 */
public abstract class AbstractPrimitiveValueMappingTemplate implements ValueMappingTemplate {
	
	@Override
	public Object mapping(Class<?> targetClass, Method targetMethod, Parameter parameter, int index, String parameterName,
			InvokeParams invokeParams) {
		Class<?> parameterType = parameter.getType();
		boolean isTypeArray = parameterType.isArray();
		
		// A blank name yields null before any lookup, so an unnamed parameter is left unmapped
		// instead of failing.
		if (StringUtils.isBlank(parameterName)) {
			return null;
		}
		// A missing value also maps to null, so neither hook ever receives null values.
		Object values = invokeParams.getInvokeParam(parameterName);
		if(values == null) {
			return null;
		}
		
		// Shape comes from the runtime value: a String[] value for a String[] parameter goes to
		// mappingArrayToArray, and a single String for an int parameter goes to
		// mappingNoArrayToNoArray.
		boolean isValueArray = values.getClass().isArray();
		if(isTypeArray == false && isValueArray == false) {
			return mappingNoArrayToNoArray(targetClass, targetMethod, parameter, index, parameterName, invokeParams, values);
		} else if(isTypeArray && isValueArray == false){
			// An array parameter given a single value is rejected, with the parameter position in
			// the message.
			throw new IllegalArgumentException(String.format("index[%d]索引位发现数组值，请检查!!", index));
		} else if(isTypeArray ==false && isValueArray){
			// A non-array parameter given an array value is likewise rejected.
			throw new IllegalArgumentException(String.format("index[%d]索引位未发现数组类型定义，请检查!!", index));
		} else if(isTypeArray && isValueArray){
			return mappingArrayToArray(targetClass, targetMethod, parameter, index, parameterName, invokeParams, values);
		}
		
		return null;
	}
	
	/**
	 * 参数类型与参数值都不是数组时的映射
	 */
	protected abstract Object mappingNoArrayToNoArray(Class<?> targetClass, Method targetMethod, Parameter parameter, int index, String parameterName,
			InvokeParams invokeParams, Object values);
	
	/**
	 * 参数类型与参数值都是数组时的映射
	 */
	protected abstract Object mappingArrayToArray(Class<?> targetClass, Method targetMethod, Parameter parameter, int index,
			String parameterName, InvokeParams invokeParams, Object values);
}
