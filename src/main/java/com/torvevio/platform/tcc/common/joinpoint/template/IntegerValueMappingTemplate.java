/*
 * Supplies Integer, int, Integer[] and int[] arguments for a join-point method from the query
 * strings recorded for that parameter. match decides by declared type alone, with no annotation
 * check, and mapping then parses the query list; request body and upper data are not read.
 */
package com.torvevio.platform.tcc.common.joinpoint.template;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.joinpoint.template.upper.UpperDataMaper;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;

/**
 * Integer/int类型（包括数组形式）参数的映射模板，参数值取自请求query <br/>
 */
public class IntegerValueMappingTemplate implements ValueMappingTemplate {
	@Override
	public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
		Class<?> parameterType = parameter.getType();
		boolean isArray = parameterType.isArray();
		// Wrapper and primitive forms both match, as a scalar or a one-dimensional array; int[][]
		// fails because its component type is int[], not int.
		if (isArray == false && (parameterType == Integer.class || parameterType == int.class)) {
			return true;
		} else if (isArray == true
				&& (parameterType.getComponentType() == Integer.class || parameterType.getComponentType() == int.class)) {
			return true;
		}
		return false;
	}

	@Override
	public Object mapping(Class<?> targetComponentType, Method targetMethod, Parameter parameter, int index,
			String parameterName, List<String> requestQuery, JSONObject requestData, UpperDataMaper upperData) {
		Class<?> parameterType = parameter.getType();
		boolean isArray = parameterType.isArray();
		// An absent or empty query yields null for every declared type.
		if (requestQuery == null || requestQuery.isEmpty()) {
			return null;
		}

		if (isArray == false) {// 非数组
			// Only the first entry is used, so query ["7","9"] gives 7; a non-numeric string
			// throws NumberFormatException.
			return new Integer(requestQuery.get(0));
		} else {// 数组基础方式
			if (parameterType.getComponentType() == Integer.class) {// Integer包装类型
				Integer[] results = new Integer[requestQuery.size()];
				for (int rindex = 0; rindex < requestQuery.size(); rindex++) {
					results[rindex] = new Integer(requestQuery.get(rindex));
				}
				return results;
			} else if (parameterType.getComponentType() == int.class) {// int基础类型
				// The array length equals the query size, so ["1","2"] gives {1, 2} in query
				// order.
				int[] results = new int[requestQuery.size()];
				for (int rindex = 0; rindex < requestQuery.size(); rindex++) {
					results[rindex] = Integer.parseInt(requestQuery.get(rindex));
				}
				return results;
			} else {
				throw new IllegalArgumentException("未识别的Integer/int传参方式，请检查!!");
			}
		}
	}
}
