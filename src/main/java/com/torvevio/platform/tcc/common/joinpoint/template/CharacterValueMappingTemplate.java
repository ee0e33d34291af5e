/*
 * Converts request query strings into a Character, a char, or an array of either, for a method
 * argument. match accepts those four types. mapping requires each query value it uses to be
 * exactly one character long and takes that character; Validate throws otherwise. A single value
 * uses only the first query value, while an array uses every value in order, boxed or primitive
 * according to the component type.
 */
package com.torvevio.platform.tcc.common.joinpoint.template;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.joinpoint.template.upper.UpperDataMaper;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * 针对方法调用传入参数适配器进行实现
 */
public class CharacterValueMappingTemplate implements ValueMappingTemplate {

	/**
	 * Shared message for every null check and length check below.
	 */
	private static final String ERRORMSG = "传入的参数不符合字符定义，请检查!!";

	@Override
	public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
		Class<?> parameterType = parameter.getType();
		boolean isArray = parameterType.isArray();
		if (!isArray) {
			if (parameterType == Character.class || parameterType == char.class) {
				return true;
			}
		} else {
			if (parameterType.getComponentType() == Character.class || parameterType.getComponentType() == char.class) {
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
		// A null or empty query yields null, even for a primitive char parameter.
		if (requestQuery == null || requestQuery.isEmpty()) {
			return null;
		}
		if (!isArray) {
			String requestValue = requestQuery.get(0);
			Validate.notNull(requestValue, CharacterValueMappingTemplate.ERRORMSG);
			// Validate.isTrue throws IllegalArgumentException for any other length. So "ab" or ""
			// fails instead of being cut to one character.
			Validate.isTrue(requestValue.length() == 1, CharacterValueMappingTemplate.ERRORMSG);
			return Character.valueOf(requestValue.charAt(0));
		} else {
			if (parameterType.getComponentType() == Character.class) {
				Character[] results = new Character[requestQuery.size()];
				for (int rindex = 0; rindex < requestQuery.size(); rindex++) {
					String requestQueryItem = requestQuery.get(rindex);
					Validate.notNull(requestQueryItem, CharacterValueMappingTemplate.ERRORMSG);
					Validate.isTrue(requestQueryItem.length() == 1, CharacterValueMappingTemplate.ERRORMSG);
					// Autoboxing turns the char into a Character; for example, ["a","b"] gives
					// {'a','b'}.
					results[rindex] = requestQueryItem.charAt(0);
				}
				return results;
			} else if (parameterType.getComponentType() == char.class) {
				char[] results = new char[requestQuery.size()];
				for (int rindex = 0; rindex < requestQuery.size(); rindex++) {
					String requestQueryItem = requestQuery.get(rindex);
					// There is no notNull check in this branch, so a null item throws
					// NullPointerException from length(), without the shared message.
					Validate.isTrue(requestQueryItem.length() == 1, CharacterValueMappingTemplate.ERRORMSG);
					results[rindex] = requestQueryItem.charAt(0);
				}
				return results;
			} else {
				// Reached only for an array whose element type is neither Character nor char, a
				// type that match does not accept.
				throw new IllegalArgumentException("未识别的Character/char传参方式，请检查!!");
			}
		}
	}

}
