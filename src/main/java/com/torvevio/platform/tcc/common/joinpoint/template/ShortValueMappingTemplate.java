/*
 * Supplies Short, short, Short[] and short[] arguments from the query strings recorded for a
 * join-point parameter. match checks only the declared type, and mapping parses the first entry
 * for a scalar or all entries for an array.
 */
package com.torvevio.platform.tcc.common.joinpoint.template;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.joinpoint.template.upper.UpperDataMaper;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;

/**
 * Short/short类型（包括数组形式）参数的映射模板，参数值取自请求query <br/>
 */
public class ShortValueMappingTemplate implements ValueMappingTemplate {
	@Override
	public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
		Class<?> parameterType = parameter.getType();
		boolean isArray = parameterType.isArray();
		// For arrays the element type decides, so Short[] and short[] match but Integer or
		// short[][] do not.
		if (isArray == false && (parameterType == Short.class || parameterType == short.class)) {
			return true;
		} else if (isArray == true
				&& (parameterType.getComponentType() == Short.class || parameterType.getComponentType() == short.class)) {
			return true;
		}
		return false;
	}

	@Override
	public Object mapping(Class<?> targetComponentType, Method targetMethod, Parameter parameter, int index,
			String parameterName, List<String> requestQuery, JSONObject requestData, UpperDataMaper upperData) {
		Class<?> parameterType = parameter.getType();
		boolean isArray = parameterType.isArray();
		// Without query entries the result is null.
		if (requestQuery == null || requestQuery.isEmpty()) {
			return null;
		}

		if (isArray == false) {// 非数组
			// Only the first entry counts; values outside -32768..32767, such as "40000", throw
			// NumberFormatException, as do non-numeric strings.
			return new Short(requestQuery.get(0));
		} else {// 数组基础方式
			if (parameterType.getComponentType() == Short.class) {// Short包装类型
				Short[] results = new Short[requestQuery.size()];
				for (int rindex = 0; rindex < requestQuery.size(); rindex++) {
					results[rindex] = new Short(requestQuery.get(rindex));
				}
				return results;
			} else if (parameterType.getComponentType() == short.class) {// short基础类型
				// Array elements follow query order, so ["3","-4"] gives {3, -4}.
				short[] results = new short[requestQuery.size()];
				for (int rindex = 0; rindex < requestQuery.size(); rindex++) {
					results[rindex] = Short.parseShort(requestQuery.get(rindex));
				}
				return results;
			} else {
				throw new IllegalArgumentException("未识别的Short/short传参方式，请检查!!");
			}
		}
	}
}
