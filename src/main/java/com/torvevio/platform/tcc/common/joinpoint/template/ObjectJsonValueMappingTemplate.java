/*
 * Binds the JSON request body to a join-point parameter whose type extends fastjson's JSON class.
 * match leaves parameters carrying @JoinPointerParameter or @JoinPointerUpperData to other
 * templates and then accepts JSON subtypes. mapping hands back the body itself for JSONObject, or
 * converts it to the parameter class otherwise; query values and upper data are not read.
 */
package com.torvevio.platform.tcc.common.joinpoint.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.joinpoint.annotation.JoinPointerParameter;
import com.torvevio.platform.tcc.common.joinpoint.annotation.JoinPointerUpperData;
import com.torvevio.platform.tcc.common.joinpoint.template.upper.UpperDataMaper;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;

import org.apache.commons.lang3.Validate;

/**
 * 继承于JSON的参数类型的映射模板，参数值取自请求体中的json数据 <br/>
 */
public class ObjectJsonValueMappingTemplate implements ValueMappingTemplate {
	@Override
	public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
		JoinPointerParameter joinPointerParameter = parameter.getAnnotation(JoinPointerParameter.class);
		// The annotation checks come first, so an annotated JSONObject parameter is not bound to
		// the body here.
		if (joinPointerParameter != null) {// 以参数注解为处理方式的参数项，直接放行
			return false;
		}

		JoinPointerUpperData joinPointerUpperData = parameter.getAnnotation(JoinPointerUpperData.class);
		if (joinPointerUpperData != null) {// 上层数据的映射，例如网络通道，放行
			return false;
		}

		Class<?> parameterType = parameter.getType();
		if (JSON.class.isAssignableFrom(parameterType) == false) {// 不是继承于JSON的数据类型，放行
			return false;
		}

		boolean isArray = parameterType.isArray();
		Validate.isTrue(isArray == false,
				"join-point连接点调用时，要进行data-json转换的参数不能使用数组类型进行描述!!");
		return true;
	}

	@Override
	public Object mapping(Class<?> targetClass, Method targetMethod, Parameter parameter, int index,
			String parameterName, List<String> requestQuery, JSONObject requestData, UpperDataMaper upperData) {
		if (requestData == null) {// 如果数据为空
			return null;
		}

		Class<?> parameterClass = parameter.getType(); // 类型
		// The same JSONObject instance is returned, so changes the target method makes to it show
		// up in the caller's requestData.
		if (parameterClass == JSONObject.class) {// 特殊处理方式，类型需要保持一致，在内存中此时的requestData已经是JSON类型，所以不需要再转
			return requestData;
		}

		try {
			return JSONObject.toJavaObject(requestData, parameterClass);
		} catch (RuntimeException e) {// 转换过程中出现异常问题，则直接抛出异常
			throw new IllegalArgumentException("错误的json信息，请检查传参!!", e);
		}

	}
}
