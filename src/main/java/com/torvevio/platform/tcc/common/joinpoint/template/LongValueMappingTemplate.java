/*
 * Supplies Long, long, Long[] and long[] arguments from the query strings recorded for a
 * join-point parameter. match looks only at the declared type, and mapping parses the first query
 * entry for a scalar or every entry for an array; request body and upper data are not read.
 */
package com.torvevio.platform.tcc.common.joinpoint.template;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.joinpoint.template.upper.UpperDataMaper;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;

/**
 * Long/long类型（包括数组形式）参数的映射模板，参数值取自请求query <br/>
 */
public class LongValueMappingTemplate implements ValueMappingTemplate {
	@Override
	public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
		Class<?> parameterType = parameter.getType();
		boolean isArray = parameterType.isArray();
		// A scalar or a one-dimensional array with Long or long elements matches; annotations on
		// the parameter are not checked.
		if (isArray == false && (parameterType == Long.class || parameterType == long.class)) {
			return true;
		} else if (isArray == true
				&& (parameterType.getComponentType() == Long.class || parameterType.getComponentType() == long.class)) {
			return true;
		}
		return false;
	}

	@Override
	public Object mapping(Class<?> targetComponentType, Method targetMethod, Parameter parameter, int index,
			String parameterName, List<String> requestQuery, JSONObject requestData, UpperDataMaper upperData) {
		Class<?> parameterType = parameter.getType();
		boolean isArray = parameterType.isArray();
		// No query entries means a null result.
		if (requestQuery == null || requestQuery.isEmpty()) {
			return null;
		}

		if (isArray == false) {// 非数组
			// The first entry wins; "9000000000" parses here although it would overflow int, while
			// bad digits throw NumberFormatException.
			return new Long(requestQuery.get(0));
		} else {// 数组基础方式
			if (parameterType.getComponentType() == Long.class) {// Long包装类型
				Long[] results = new Long[requestQuery.size()];
				for (int rindex = 0; rindex < requestQuery.size(); rindex++) {
					results[rindex] = new Long(requestQuery.get(rindex));
				}
				return results;
			} else if (parameterType.getComponentType() == long.class) {// long基础类型
				// Each query string becomes one element, keeping the query's order and length.
				long[] results = new long[requestQuery.size()];
				for (int rindex = 0; rindex < requestQuery.size(); rindex++) {
					results[rindex] = Long.parseLong(requestQuery.get(rindex));
				}
				return results;
			} else {
				throw new IllegalArgumentException("未识别的Long/long传参方式，请检查!!");
			}
		}
	}
}
