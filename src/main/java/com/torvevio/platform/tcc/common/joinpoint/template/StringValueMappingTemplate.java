package com.torvevio.platform.tcc.common.joinpoint.template;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.joinpoint.template.upper.UpperDataMaper;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;

/**
 * String类型（包括数组形式）参数的映射模板，参数值取自请求query <br/>
 */
public class StringValueMappingTemplate implements ValueMappingTemplate {

	/**
	 * Matches String and String[] by declared type only.
	 */
	@Override
	public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
		Class<?> parameterType = parameter.getType();
		boolean isArray = parameterType.isArray();
		if (!isArray) {
			return parameterType == String.class;
		}
		return parameterType.getComponentType() == String.class;
	}

	/**
	 * A null or empty query yields null. A scalar takes the first value, an array every value in
	 * order. The values are used as given (already decoded once by the holder).
	 */
	@Override
	public Object mapping(Class<?> targetComponentType, Method targetMethod, Parameter parameter, int index,
			String parameterName, List<String> requestQuery, JSONObject requestData, UpperDataMaper upperData) {
		if (requestQuery == null || requestQuery.isEmpty()) {
			return null;
		}
		if (!parameter.getType().isArray()) {
			return requestQuery.get(0);
		}
		return requestQuery.toArray(new String[0]);
	}
}
