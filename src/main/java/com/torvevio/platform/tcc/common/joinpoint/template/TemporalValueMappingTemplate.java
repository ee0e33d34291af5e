/*
 * Turns query values into LocalDateTime, LocalDate or LocalTime parameters, or arrays of them,
 * using the standard ISO text forms. The declared type, or the component type for an array, picks
 * the parser that runs on each value.
 */
package com.torvevio.platform.tcc.common.joinpoint.template;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.joinpoint.template.upper.UpperDataMaper;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

/**
 * java.time类型（LocalDateTime、LocalDate、LocalTime，包括数组形式）参数的映射模板，参数值取自请求query，
 * 使用ISO格式解析 <br/>
 */
public class TemporalValueMappingTemplate implements ValueMappingTemplate {

	@Override
	public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
		Class<?> parameterType = parameter.getType();
		Class<?> type = parameterType.isArray() ? parameterType.getComponentType() : parameterType;
		return type == LocalDateTime.class || type == LocalDate.class || type == LocalTime.class;
	}

	@Override
	public Object mapping(Class<?> targetComponentType, Method targetMethod, Parameter parameter, int index,
			String parameterName, List<String> requestQuery, JSONObject requestData, UpperDataMaper upperData) {
		if (requestQuery == null || requestQuery.isEmpty()) {
			return null;
		}
		Class<?> parameterType = parameter.getType();
		if (!parameterType.isArray()) {
			return parse(parameterType, requestQuery.get(0));
		}
		Class<?> componentType = parameterType.getComponentType();
		// Array.newInstance builds an array of the real component type, such as LocalDate[], so
		// the result can be passed to a parameter of that type where an Object[] could not.
		Object results = Array.newInstance(componentType, requestQuery.size());
		for (int rindex = 0; rindex < requestQuery.size(); rindex++) {
			Array.set(results, rindex, parse(componentType, requestQuery.get(rindex)));
		}
		return results;
	}

	private Object parse(Class<?> type, String value) {
		// A null or empty value becomes null, which leaves a null element inside an array result.
		if (value == null || value.isEmpty()) {
			return null;
		}
		if (type == LocalDateTime.class) {
			return LocalDateTime.parse(value);
		} else if (type == LocalDate.class) {
			return LocalDate.parse(value);
		}
		// LocalTime is the fallback because match admits only these three types. A malformed
		// string throws DateTimeParseException without wrapping.
		return LocalTime.parse(value);
	}
}
