/*
 * Converts request query strings into a Double, a double, or an array of either, for a method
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
public class DoubleValueMappingTemplate implements ValueMappingTemplate {

	@Override
	public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
		Class<?> parameterType = parameter.getType();
		boolean isArray = parameterType.isArray();
		if (!isArray) {
			if (parameterType == Double.class || parameterType == double.class) {
				return true;
			}
		} else {
			if (parameterType.getComponentType() == Double.class || parameterType.getComponentType() == double.class) {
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
		// A null or empty query yields null, even for a primitive double parameter.
		if (requestQuery == null || requestQuery.isEmpty()) {
			return null;
		}
		if (!isArray) {
			// Double.valueOf accepts forms such as "1e3" (1000.0) and "NaN". Text it cannot parse
			// throws NumberFormatException, and only the first value is used.
			return Double.valueOf(requestQuery.get(0));
		} else {
			if (parameterType.getComponentType() == Double.class) {
				Double[] results = new Double[requestQuery.size()];
				for (int rindex = 0; rindex < requestQuery.size(); rindex++) {
					results[rindex] = Double.valueOf(requestQuery.get(rindex));
				}
				return results;
			} else if (parameterType.getComponentType() == double.class) {
				// Same parsing as the boxed branch, but the values are stored unboxed; for
				// example, ["1.5","2"] gives {1.5, 2.0}.
				double[] results = new double[requestQuery.size()];
				for (int rindex = 0; rindex < requestQuery.size(); rindex++) {
					results[rindex] = Double.parseDouble(requestQuery.get(rindex));
				}
				return results;
			} else {
				throw new IllegalArgumentException("未识别的Double/double传参方式，请检查!!");
			}
		}
	}

}
