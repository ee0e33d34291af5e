/*
 * Passes the NetworkRequest stored in the upper data to a join-point parameter that carries
 * @JoinPointerUpperData. match also demands that the declared type be exactly NetworkRequest, not
 * an array or a subtype, and mapping looks the value up under UpperType.REQUEST.
 */
package com.torvevio.platform.tcc.common.joinpoint.template.network;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.dto.NetworkRequest;
import com.torvevio.platform.tcc.common.joinpoint.annotation.JoinPointerUpperData;
import com.torvevio.platform.tcc.common.joinpoint.template.ValueMappingTemplate;
import com.torvevio.platform.tcc.common.joinpoint.template.upper.UpperDataMaper;
import com.torvevio.platform.tcc.common.joinpoint.template.upper.UpperType;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;

/**
 * 网络请求（NetworkRequest）参数的映射模板，参数值取自上层数据 <br/>
 */
public class NetworkRequestValueMappingTemplate implements ValueMappingTemplate {
	@Override
	public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
		Class<?> parameterType = parameter.getType();
		JoinPointerUpperData joinPointerUpperData = parameter.getAnnotation(JoinPointerUpperData.class);
		// Without the annotation the parameter is left for the templates that read query or body
		// data.
		if (joinPointerUpperData == null) {// 如果为NULL，说明这是另外一种形式的参数对应方式
			return false;
		}

		boolean isArray = parameterType.isArray();// 是否为数组
		return (isArray == false && (parameterType == NetworkRequest.class));
	}

	@Override
	public Object mapping(Class<?> targetClass, Method targetMethod, Parameter parameter, int index,
			String parameterName, List<String> requestQuery, JSONObject requestData, UpperDataMaper upperData) {
		// getMapper is called twice, once for the null test and once for the result; a null upper
		// data or a null entry yields null.
		if (upperData == null || upperData.getMapper(UpperType.REQUEST) == null) {
			return null;
		}
		return (NetworkRequest) upperData.getMapper(UpperType.REQUEST);
	}
}
