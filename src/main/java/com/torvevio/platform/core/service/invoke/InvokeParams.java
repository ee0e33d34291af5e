/*
 * Holds three separate kinds of call data: a string-keyed map, a fastjson JSONObject and an
 * ordered variable list. Each one-argument constructor fills one kind, and the others start empty.
 * The map and JSON getters return the live objects, so caller edits change this instance.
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

public class InvokeParams implements Serializable {
	private static final long serialVersionUID = 6217415824929398935L;

	/**
	 * 在同一个上下文中可以用于传递的参数
	 */
	private Map<String, Object> invokeParams = new HashMap<String, Object>();

	/**
	 * 可以附带的JSON数据内容
	 */
	private JSONObject jsonData = new JSONObject();

	/**
	 * 一些传递的变量变量申明
	 */
	private List<Object> variables = new ArrayList<>(16);

	/**
	 * The entries are copied into this object's own map. A null argument makes Validate.notNull
	 * throw NullPointerException.
	 */
	public InvokeParams(Map<String, Object> invokeParams) {
		Validate.notNull(invokeParams, "初始化调用参数时，K-V结构的入参信息不能为空");
		this.invokeParams.putAll(invokeParams);
	}

	public InvokeParams(JSONObject jsonData) {
		Validate.notNull(jsonData, "初始化调用参数时，json结构的入参信息不能为空");
		this.jsonData.putAll(jsonData);
	}

	public InvokeParams(List<Object> variables) {
		Validate.notNull(variables, "初始化调用参数时，非序列化参数variables结构的入参信息不能为空");
		this.variables = variables;
	}

	public InvokeParams() {
	}

	/**
	 * 添加调用链参数
	 * @param key
	 * @param value
	 */
	public void putInvokeParam(String key, Object value) {
		// A null key throws NullPointerException, and a whitespace-only key such as " " throws
		// IllegalArgumentException.
		Validate.notBlank(key, "添加调用链参数时，必须传入key值");
		Validate.notBlank(key, "添加调用链参数时，必须传入value值");
		this.invokeParams.put(key, value);
	}

	/**
	 * A null source is ignored rather than rejected, and same-named keys are overwritten.
	 */
	public void putInvokeParams(Map<String, Object> source) {
		if (source == null) {
			return;
		}
		this.invokeParams.putAll(source);
	}

	public Map<String, Object> getInvokeParams() {
		return invokeParams;
	}

	/**
	 * A blank key, a missing key and a stored null all yield null.
	 */
	public Object getInvokeParam(String key) {
		if (StringUtils.isBlank(key)) {
			return null;
		}
		return this.invokeParams.get(key);
	}

	public void clearInvokeParam() {
		this.invokeParams.clear();
	}

	/**
	 * Keeps the given object itself, so later changes to it show here. addJsonData merges entries
	 * instead.
	 */
	public void setJsonData(JSONObject jsonData) {
		Validate.notNull(jsonData, "添加调用链json数据时，发现错误的json对象传入");
		this.jsonData = jsonData;
	}

	public void addJsonData(JSONObject jsonData) {
		Validate.notNull(jsonData, "添加调用链json数据时，发现错误的json对象传入");
		this.jsonData.putAll(jsonData);
	}

	public void clearJsonData() {
		this.jsonData.clear();
	}

	public JSONObject getJsonData() {
		return jsonData;
	}
	
	/**
	 * Replaces the contents in argument order, and a call with no arguments empties the list. For
	 * example, setVariables("a", 1) followed by addVariable(2) gives ["a", 1, 2].
	 */
	public void setVariables(Object... variables) {
		Validate.notNull(variables, "新设定的变量列表不能为null");
		this.variables.clear();
		this.variables.addAll(Arrays.asList(variables));
	}
	
	public void addVariable(Object... variables) {
		Validate.notNull(variables, "新设定的变量列表不能为null");
		this.variables.addAll(Arrays.asList(variables));
	}

	/**
	 * Each call returns a new array, so editing it leaves the list unchanged.
	 */
	public Object[] getVariables() {
		return variables.toArray();
	}
}
