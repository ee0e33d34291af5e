/*
 * Converts request query strings into a Float, a float, or an array of either, for a method
 * argument. match accepts those four types. mapping parses the first query value for a single
 * value, or each value in order for an array. The component type decides whether the array holds
 * boxed or primitive elements.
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
public class FloatValueMappingTemplate implements ValueMappingTemplate {

	@Override
	public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
		Class<?> parameterType = parameter.getType();
		boolean isArray = parameterType.isArray();
		if (!isArray) {
			if (parameterType == Float.class || parameterType == float.class) {
				return true;
			}
		} else {
			if (parameterType.getComponentType() == Float.class || parameterType.getComponentType() == float.class) {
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
		// A null or empty query yields null, even for a primitive float parameter.
		if (requestQuery == null || requestQuery.isEmpty()) {
			return null;
		}
		if (!isArray) {
			// Float.valueOf rounds to float precision, so "0.1" becomes the nearest float value.
			// Invalid text throws NumberFormatException, and values after the first are ignored.
			return Float.valueOf(requestQuery.get(0));
		} else {
			if (parameterType.getComponentType() == Float.class) {
				Float[] results = new Float[requestQuery.size()];
				for (int rindex = 0; rindex < requestQuery.size(); rindex++) {
					results[rindex] = Float.valueOf(requestQuery.get(rindex));
				}
				return results;
			} else if (parameterType.getComponentType() == float.class) {
				// Same parsing as the boxed branch, but the values are stored unboxed; for
				// example, ["2","0.5"] gives {2.0f, 0.5f}.
				float[] results = new float[requestQuery.size()];
				for (int rindex = 0; rindex < requestQuery.size(); rindex++) {
					results[rindex] = Float.parseFloat(requestQuery.get(rindex));
				}
				return results;
			} else {
				throw new IllegalArgumentException("未识别的Float/float传参方式，请检查!!");
			}
		}
	}

}
