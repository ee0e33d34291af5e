/*
 * Holds one cross-service request notification: its ID, URI, time, payload, callback address and
 * the response later matched to it. Identity rests on requestId alone, so equals and hashCode
 * treat two notifications with the same ID as one, and getKey returns that same ID. expire reports
 * whether 30 seconds have passed since requestTime. mapping stores a response and reports whether
 * the given key equals the request ID.
 */
package com.torvevio.platform.tcc.common.joinpoint.notify;

import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.pojo.Tenancorable;

import java.time.Duration;
import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;

/**
 * 服务消息通知
 */
public class Notify extends AbstractNotify implements Tenancorable {

	/**
	 * 请求ID
	 */
	private String requestId = StringUtils.EMPTY;

	/**
	 * 请求路径
	 */
	private String requestUri;

	/**
	 * 请求时间
	 */
	private LocalDateTime requestTime;

	/**
	 * 请求数据
	 */
	private Object requestData;

	/**
	 * 当前请求链中的其他微服务的分组名称
	 */
	private String serviceGroup;

	/**
	 * 回调IP
	 */
	private String targetIp;

	/**
	 * 回调端口号
	 */
	private Integer targetPort;

	/**
	 * 响应内容的映射结果
	 */
	private NetworkResponse mapping;

	/**
	 * 跨服务调用的响应地址
	 */
	private String responseUri;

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

	@Override
	public LocalDateTime getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(LocalDateTime requestTime) {
		this.requestTime = requestTime;
	}

	public Object getRequestData() {
		return requestData;
	}

	public void setRequestData(Object requestData) {
		this.requestData = requestData;
	}

	public String getServiceGroup() {
		return serviceGroup;
	}

	public void setServiceGroup(String serviceGroup) {
		this.serviceGroup = serviceGroup;
	}

	public String getTargetIp() {
		return targetIp;
	}

	public void setTargetIp(String targetIp) {
		this.targetIp = targetIp;
	}

	public Integer getTargetPort() {
		return targetPort;
	}

	public void setTargetPort(Integer targetPort) {
		this.targetPort = targetPort;
	}

	public void setMapping(NetworkResponse mapping) {
		this.mapping = mapping;
	}

	public NetworkResponse getMapping() {
		return mapping;
	}

	public String getResponseUri() {
		return responseUri;
	}

	public void setResponseUri(String responseUri) {
		this.responseUri = responseUri;
	}

	@Override
	public int hashCode() {
		// requestId starts as an empty string, but it must stay non-null: after
		// setRequestId(null), this call throws NullPointerException.
		return requestId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Notify)) {
			return false;
		}
		// StringUtils.equals also treats two null IDs as equal, and any Notify subclass with the
		// same ID compares equal.
		return StringUtils.equals(requestId, ((Notify) obj).getRequestId());
	}

	@Override
	public String getKey() {
		return requestId;
	}

	@Override
	public boolean expire() {
		// A notification with no request time counts as already expired.
		if (requestTime == null) {
			return true;
		}
		LocalDateTime now = LocalDateTime.now();
		// The deadline is 30 seconds after requestTime, and the duration from now to it turns
		// negative once that deadline has passed. For example, a request at 10:00:00 checked at
		// 10:00:31 gives -1000 ms, so this returns true. Checked at exactly 10:00:30, the duration
		// is 0 and the notification is not yet expired.
		LocalDateTime expire = requestTime.plusSeconds(30);
		Duration duration = Duration.between(now, expire);
		long absMillis = duration.toMillis();
		return absMillis < 0;
	}

	@Override
	public boolean mapping(CharSequence key, NetworkResponse mapping) {
		// A null response leaves the stored mapping untouched and never matches.
		if (mapping == null) {
			return false;
		}
		// The response is stored even when the key differs, so a call that does not match still
		// replaces the previous mapping.
		this.setMapping(mapping);
		return StringUtils.equals(requestId, key);
	}

}
