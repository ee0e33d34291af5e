/*
 * Plain carrier for one request: an id, the target path, an optional reply path, a send time and a
 * payload. It does no checking, and every field starts null and changes only through its setter.
 */
package com.torvevio.platform.tcc.common.dto;

import java.time.LocalDateTime;

/**
 * tcc网络请求信息，以一行json的形式在tcc-server与tcc-client之间传递。<br/>
 * 与{@link NetworkResponse}的区别在于，请求信息中没有responseId
 */
public class NetworkRequest {

	/**
	 * 请求编号
	 */
	private String requestId;

	/**
	 * 请求资源路径（含query信息）
	 */
	private String requestUri;

	/**
	 * 对方响应时使用的资源路径，为空时表示不需要回执
	 */
	private String responseUri;

	/**
	 * 请求时间
	 */
	private LocalDateTime requestTime;

	/**
	 * 请求数据（json object或null）
	 */
	private Object data;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getRequestUri() {
		return requestUri;
	}

	public void setRequestUri(String requestUri) {
		this.requestUri = requestUri;
	}

	public String getResponseUri() {
		return responseUri;
	}

	public void setResponseUri(String responseUri) {
		this.responseUri = responseUri;
	}

	public LocalDateTime getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(LocalDateTime requestTime) {
		this.requestTime = requestTime;
	}

	/**
	 * Declared as Object, so callers must test or cast the payload to the type they expect before
	 * using it.
	 */
	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
