/*
 * Turns query values into Date or Date[] parameters: match accepts exactly those two types, and
 * mapping parses either the first value or every value. An all-digit value is read as epoch
 * milliseconds, and any other value is checked against the two patterns.
 */
package com.torvevio.platform.tcc.common.joinpoint.template;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.joinpoint.template.upper.UpperDataMaper;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Date类型（包括数组形式）参数的映射模板，参数值取自请求query <br/>
 * 支持“yyyy-MM-dd HH:mm:ss”、“yyyy-MM-dd”格式以及毫秒数
 */
public class DateValueMappingTemplate implements ValueMappingTemplate {

	/**
	 * The patterns are tried in order, and a value parses only if one pattern consumes the whole
	 * string.
	 */
	private static final String[] PATTERNS = new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

	@Override
	public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
		Class<?> parameterType = parameter.getType();
		if (!parameterType.isArray()) {
			return parameterType == Date.class;
		}
		return parameterType.getComponentType() == Date.class;
	}

	@Override
	public Object mapping(Class<?> targetComponentType, Method targetMethod, Parameter parameter, int index,
			String parameterName, List<String> requestQuery, JSONObject requestData, UpperDataMaper upperData) {
		if (requestQuery == null || requestQuery.isEmpty()) {
			return null;
		}
		if (!parameter.getType().isArray()) {
			// Only the first query value is used; any extra values are ignored.
			return parse(requestQuery.get(0));
		}
		Date[] results = new Date[requestQuery.size()];
		for (int rindex = 0; rindex < requestQuery.size(); rindex++) {
			results[rindex] = parse(requestQuery.get(rindex));
		}
		return results;
	}

	private Date parse(String value) {
		if (value == null || value.isEmpty()) {
			return null;
		}
		// A value of digits alone means milliseconds since the epoch, so "1000" is one second past
		// it. A leading minus sign fails this test and goes to the patterns.
		if (value.chars().allMatch(Character::isDigit)) {
			return new Date(Long.parseLong(value));
		}
		try {
			return DateUtils.parseDate(value, PATTERNS);
		} catch (ParseException e) {
			throw new IllegalArgumentException("错误的日期格式：" + value, e);
		}
	}
}
