/*
 * Picks which task parameter types go through JSON, and converts them with fastjson. canConverter
 * rejects boxed primitive types and any type whose name mentions a java or javax package, so only
 * application types qualify. serialize writes the value as JSON text, and deserialize parses that
 * text back into the given type. The index argument is ignored by every method.
 */
package com.torvevio.platform.task.local.service.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.task.service.strategy.DynamicTaskParamValueConverter;

import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 基于json序列化/反序列化的参数值转化器实现
 *
 */
@Component("_DynamicTaskParamValueJsonConverter")
public class DynamicTaskParamValueJsonConverter implements DynamicTaskParamValueConverter{

	@Override
	public boolean canConverter(int index, Type paramType) {
		if(paramType == Integer.class) {
			return false;
		}
		if(paramType == Double.class) {
			return false;
		}
		if(paramType == Float.class) {
			return false;
		}
		if(paramType == Long.class) {
			return false;
		}
		if(paramType == Short.class) {
			return false;
		}
		if(paramType == Byte.class) {
			return false;
		}
		if(paramType == Boolean.class) {
			return false;
		}
		if(paramType==Character.class) {	
			return false;
		}
		if(paramType instanceof CharSequence) {
			return false;
		}
		if(paramType instanceof Iterable) {
			return false;
		}
		String paramClassanme = paramType.getTypeName();
		// The search matches anywhere in the full type name, so a generic type such as
		// com.x.Box<java.lang.String> is rejected as well.
		if(StringUtils.indexOfAny(paramClassanme, "java.", "javax.") != -1) {
			return false;
		}
		return true;
	}

	@Override
	public String serialize(int index, Type paramType, Object value) {
		String stringValue = JSONObject.toJSONString(value);
		return stringValue;
	}

	@Override
	public Object deserialize(int index, Type paramType, String value) {
		// parseObject is fastjson's static JSON method, reached through JSONArray, and it builds
		// an instance of paramType from the text.
		return JSONArray.parseObject(value, paramType);
	}

	
}
