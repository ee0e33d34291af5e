/*
 * Plain carrier for one reply. It echoes the original request's id, path and time next to its own
 * id, path, time, code, payload, error text and success flag. It holds no logic, and nothing here
 * ties the success flag to the code or requires errorMsg when a call failed.
 */
package com.torvevio.platform.tcc.common.dto;

import java.time.LocalDateTime;

/**
 * tcc网络响应信息，以一行json的形式在tcc-server与tcc-client之间传递。<br/>
 * 响应信息通过requestId与原始请求对应，通过responseUri分发到对应的响应方法
 */
public class NetworkResponse {

	/**
	 * 原始请求编号
	 */
	private String requestId;

	/**
	 * 原始请求资源路径
	 */
	private String requestUri;

	/**
	 * 原始请求时间
	 */
	private LocalDateTime requestTime;

	/**
	 * 响应编号
	 */
	private String responseId;

	/**
	 * 响应资源路径，为空时响应信息被丢弃
	 */
	private String responseUri;

	/**
	 * 响应时间
	 */
	private LocalDateTime responseTime;

	/**
	 * 响应代码
	 */
	private ResponseCode responseCode;

	/**
	 * 响应数据
	 */
	private Object responseData;

	/**
	 * 错误信息
	 */
	private String errorMsg;

	/**
	 * 是否成功
	 */
	private Boolean success;

	/**
	 * The no-argument constructor sets nothing, so every field, the success flag included, starts
	 * null.
	 */
	public NetworkResponse() {
	}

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

	public LocalDateTime getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(LocalDateTime requestTime) {
		this.requestTime = requestTime;
	}

	public String getResponseId() {
		return responseId;
	}

	public void setResponseId(String responseId) {
		this.responseId = responseId;
	}

	public String getResponseUri() {
		return responseUri;
	}

	public void setResponseUri(String responseUri) {
		this.responseUri = responseUri;
	}

	public LocalDateTime getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(LocalDateTime responseTime) {
		this.responseTime = responseTime;
	}

	/**
	 * The code is a ResponseCode constant whose toString gives its code string, so E500 gives
	 * "500".
	 */
	public ResponseCode getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(ResponseCode responseCode) {
		this.responseCode = responseCode;
	}

	public Object getResponseData() {
		return responseData;
	}

	public void setResponseData(Object responseData) {
		this.responseData = responseData;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	/**
	 * Returns a boxed Boolean that stays null until set; unboxing a null straight into a boolean
	 * throws NullPointerException.
	 */
	public Boolean getSuccess() {
		return success;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}
}
