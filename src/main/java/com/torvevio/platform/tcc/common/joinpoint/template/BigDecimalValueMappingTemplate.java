/*
 * Converts request query strings into a BigDecimal or BigDecimal[] method argument. match accepts
 * only those two parameter types. mapping then parses the first query value for a single
 * BigDecimal, or every value in order for an array.
 */
package com.torvevio.platform.tcc.common.joinpoint.template;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.joinpoint.template.upper.UpperDataMaper;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.math.BigDecimal;
import java.util.List;

/**
 * 针对方法调用传入参数适配器进行实现
 */
public class BigDecimalValueMappingTemplate implements ValueMappingTemplate {

	@Override
	public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
		Class<?> parameterType = parameter.getType();
		boolean isArray = parameterType.isArray();
		if (!isArray) {
			if (parameterType == BigDecimal.class) {
				return true;
			}
		} else {
			if (parameterType.getComponentType() == BigDecimal.class) {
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
		// A null or empty query gives a null argument, for both single and array parameters.
		if (requestQuery == null || requestQuery.isEmpty()) {
			return null;
		}
		if (!isArray) {
			// Values after the first are ignored. Text that is not a number throws
			// NumberFormatException; for example, "1.50" gives 1.50 with scale 2.
			return new BigDecimal(requestQuery.get(0));
		} else {
			BigDecimal[] results = new BigDecimal[requestQuery.size()];
			for (int rindex = 0; rindex < requestQuery.size(); rindex++) {
				results[rindex] = new BigDecimal(requestQuery.get(rindex));
			}
			return results;
		}
	}

}
