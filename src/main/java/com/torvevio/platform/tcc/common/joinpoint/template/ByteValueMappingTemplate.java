/*
 * Converts request query strings into a Byte, a byte, or an array of either, for a method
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
public class ByteValueMappingTemplate implements ValueMappingTemplate {

	@Override
	public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
		Class<?> parameterType = parameter.getType();
		boolean isArray = parameterType.isArray();
		if (!isArray) {
			if (parameterType == Byte.class || parameterType == byte.class) {
				return true;
			}
		} else {
			if (parameterType.getComponentType() == Byte.class || parameterType.getComponentType() == byte.class) {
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
		// A null or empty query yields null, even for a primitive byte parameter.
		if (requestQuery == null || requestQuery.isEmpty()) {
			return null;
		}
		if (!isArray) {
			// Parsing is decimal and limited to -128..127, so "200" or "abc" throws
			// NumberFormatException. Values after the first are ignored.
			return Byte.valueOf(requestQuery.get(0));
		} else {
			if (parameterType.getComponentType() == Byte.class) {
				Byte[] results = new Byte[requestQuery.size()];
				for (int rindex = 0; rindex < requestQuery.size(); rindex++) {
					results[rindex] = Byte.valueOf(requestQuery.get(rindex));
				}
				return results;
			} else if (parameterType.getComponentType() == byte.class) {
				// Same parsing as the boxed branch, but the values are stored unboxed; for
				// example, ["1","-2"] gives {1, -2}.
				byte[] results = new byte[requestQuery.size()];
				for (int rindex = 0; rindex < requestQuery.size(); rindex++) {
					results[rindex] = Byte.parseByte(requestQuery.get(rindex));
				}
				return results;
			} else {
				throw new IllegalArgumentException("未识别的Byte/byte传参方式，请检查!!");
			}
		}
	}

}
