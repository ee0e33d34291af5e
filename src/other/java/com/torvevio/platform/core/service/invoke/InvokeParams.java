/*
 * Carries the parameters passed along a call chain in three independent holders: a key-value map,
 * a JSON object and an ordered list of positional values. Each constructor that takes an argument
 * fills one holder and leaves the other two empty; the no-arg constructor leaves all three empty.
 * The map and JSON getters hand out the live objects, while getVariables returns a fresh array.
 */
package com.torvevio.platform.core.service.invoke;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * 芯云调用链的交换参数
 * 
 */
public class InvokeParams implements Serializable {
	private static final long serialVersionUID = 6217415824929398935L;
	private Map<String, Object> invokeParams = new HashMap<String, Object>();
	private JSONObject jsonData = new JSONObject();

	private List<Object> variables = new ArrayList<Object>(16);

	/**
	 * Copies the entries, so later changes to the caller's map are not seen here. A null map
	 * throws NullPointerException.
	 */
	public InvokeParams(Map<String, Object> invokeParams) {
		Validate.notNull(invokeParams, "初始化调用参数时，K-V结构的入参信息不能为空");
		this.invokeParams.putAll(invokeParams);
	}

	public InvokeParams(JSONObject jsonData) {
		Validate.notNull(jsonData, "初始化调用参数时，json结构的入参信息不能为空");
		this.jsonData.putAll(jsonData);
	}

	/**
	 * Keeps the caller's list itself, so setVariables and addVariable later change that same list.
	 */
	public InvokeParams(List<Object> variables) {
		Validate.notNull(variables, "初始化调用参数时，非序列化参数variables结构的入参信息不能为空");
		this.variables = variables;
	}

	public InvokeParams() {

	}

	/**
	 * A null key throws NullPointerException and a blank one throws IllegalArgumentException. The
	 * value is stored as given, null included.
	 */
	public void putInvokeParam(String key, Object value) {
		Validate.notBlank(key, "添加调用链参数时，必须传入key值");
		Validate.notBlank(key, "添加调用链参数时，必须传入value值");
		invokeParams.put(key, value);
	}

	public void putInvokeParams(Map<String, Object> source) {
		if (source == null) {
			return;
		}
		invokeParams.putAll(source);
	}

	public Map<String, Object> getInvokeParams() {
		return invokeParams;
	}

	/**
	 * A blank key, a missing key and a key mapped to null all yield null.
	 */
	public Object getInvokeParam(String key) {
		if (StringUtils.isBlank(key)) {
			return null;
		}
		return invokeParams.get(key);
	}

	public void clearInvokeParam() {
		invokeParams.clear();
	}

	public void setJsonData(JSONObject jsonData) {
		Validate.notNull(jsonData, "添加调用链json数据时，发现错误的json对象传入");
		this.jsonData = jsonData;
	}

	public void addJsonData(JSONObject jsonData) {
		Validate.notNull(jsonData, "添加调用链json数据时，发现错误的json对象传入");
		this.jsonData.putAll(jsonData);
	}

	public void clearJsonData() {
		jsonData.clear();
	}

	public JSONObject getJsonData() {
		return jsonData;
	}

	/**
	 * Example: setVariables("a", 1) then addVariable("b") makes getVariables return ["a", 1, "b"].
	 */
	public void setVariables(Object... variables) {
		Validate.notNull(variables, "新设定的变量列表不能为null");
		this.variables.clear();
		this.variables.addAll(Arrays.asList(variables));
	}

	public void addVariable(Object... variables) {
		Validate.notNull(variables, "新设定的变量列表不能为null");
		for (Object variable : variables) {
			this.variables.add(variable);
		}
	}

	public Object[] getVariables() {
		return this.variables.toArray();
	}

}
