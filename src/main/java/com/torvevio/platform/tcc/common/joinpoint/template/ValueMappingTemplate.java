package com.torvevio.platform.tcc.common.joinpoint.template;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.joinpoint.template.upper.UpperDataMaper;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.List;

/**
 * 请求参数的参数值与请求体之间的映射模板配置接口，该接口主要用于描述请求参数与数据模型之间的默认映射关系 <br/>
 */
public interface ValueMappingTemplate {
	/**
	 * 定义当前参数类型是否匹配当前参数的处理方式 <br/>
	 * 
	 * @param targetClass 当前调用目标类型
	 * @param targetMethod 当前调用目标方法对象
	 * @param parameter 当前正在进行解析的参数对象
	 * @param index 当前正在解析的参数在方法中的索引号
	 * @return 如果匹配通过，则返回true，否则返回false
	 */
	boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index);
	
	/**
	 * 参数映射具体实现方法，通过第一个match方法已经对当前参数的类型进行了匹配处理，当前只需要提供参数数据进行正确处理即可 <br/>
	 * 
	 * @param targetClass 当前调用目标类型
	 * @param targetMethod 当前调用目标方法对象
	 * @param parameter 当前正在进行解析的参数对象
	 * @param index 当前正在解析的参数在方法中的索引号
	 * @param parameterName 当前参数项的名称，可能为null
	 * @param requestQuery 请求query中该参数项对应的数据，如果没有数据，则为null
	 * @param requestData 请求体中的json数据，如果无数据则为null
	 * @param upperData 上层数据（例如网络通道、请求、响应）的映射，可能为null
	 * @return 最后映射的结果
	 */
	Object mapping(Class<?> targetClass, Method targetMethod, Parameter parameter, int index, String parameterName, List<String> requestQuery, JSONObject requestData, UpperDataMaper upperData);
}
