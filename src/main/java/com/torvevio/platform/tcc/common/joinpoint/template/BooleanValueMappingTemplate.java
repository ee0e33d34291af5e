/*
 * Converts request query strings into a Boolean, a boolean, or an array of either, for a method
 * argument. match checks the parameter type and also rejects a null parameter or a null type.
 * mapping parses the first query value for a single value, or every value for an array. The
 * component type decides whether the array holds boxed or primitive elements.
 */
package com.torvevio.platform.tcc.common.joinpoint.template;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.joinpoint.template.upper.UpperDataMaper;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;

/**
 * 针对方法调用传入参数适配器进行实现
 */
public class BooleanValueMappingTemplate implements ValueMappingTemplate {

	@Override
	public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
		if (parameter == null) {
			return false;
		}
		Class<?> parameterType = parameter.getType();
		if (parameterType == null) {
			return false;
		}
		boolean isArray = parameterType.isArray();
		if (!isArray) {
			if (parameterType == Boolean.class || parameterType == boolean.class) {
				return true;
			}
		} else {
			if (parameterType.getComponentType() == Boolean.class
					|| parameterType.getComponentType() == boolean.class) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Object mapping(Class<?> targetComponentType, Method targetMethod, Parameter parameter, int index,
			String parameterName, List<String> requestQuery, JSONObject requestData, UpperDataMaper upperData) {
		Class<?> parameterType = parameter.getType();
		boolean isArray = parameterType.isArray();
		// A null or empty query yields null, even for a primitive boolean parameter.
		if (requestQuery == null || requestQuery.isEmpty()) {
			return null;
		}
		if (!isArray) {
			// Boolean.valueOf never throws. Only "true", in any letter case, gives true, so "yes"
			// or "1" become false; values after the first are ignored.
			return Boolean.valueOf(requestQuery.get(0));
		} else {
			if (parameterType.getComponentType() == Boolean.class) {
				Boolean[] results = new Boolean[requestQuery.size()];
				for (int rindex = 0; rindex < requestQuery.size(); rindex++) {
					results[rindex] = Boolean.valueOf(requestQuery.get(rindex));
				}
				return results;
			} else if (parameterType.getComponentType() == boolean.class) {
				boolean[] results = new boolean[requestQuery.size()];
				for (int rindex = 0; rindex < requestQuery.size(); rindex++) {
					results[rindex] = Boolean.parseBoolean(requestQuery.get(rindex));
				}
				return results;
			} else {
				throw new IllegalArgumentException("未识别的Boolean/boolean传参方式，请检查!!");
			}
		}
	}

}
