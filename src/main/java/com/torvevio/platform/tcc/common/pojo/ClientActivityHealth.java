/*
 * Holds a client's service group, IP, port, extra data and server-side lease expiry in epoch
 * milliseconds. Subclasses inherit an ordering by expiry time, an expiry test against the current
 * clock, and an identity based only on IP and port.
 */
package com.torvevio.platform.tcc.common.pojo;

import org.apache.commons.lang3.StringUtils;

/**
 * 客户端健康信息
 */
public abstract class ClientActivityHealth
		implements Comparable<ClientActivityHealth>, Tenancorable {

	/**
	 * 服务组名称，一般用服务名
	 */
	private String serviceGroup;

	/**
	 * 客户端当前使用的端口
	 */
	private Integer port;

	/**
	 * 客户端当前使用的IP地址
	 */
	private String ip;

	/**
	 * 客户端租约在服务端的到期时间
	 */
	private long serverExpiredTime;

	/**
	 * 客户端可能回回馈的个性化信息
	 */
	private Object data;

	public ClientActivityHealth() {
	}

	public String getServiceGroup() {
		return serviceGroup;
	}

	public void setServiceGroup(String serviceGroup) {
		this.serviceGroup = serviceGroup;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public long getServerExpiredTime() {
		return serverExpiredTime;
	}

	public void setServerExpiredTime(long serverExpiredTime) {
		this.serverExpiredTime = serverExpiredTime;
	}

	@Override
	public int compareTo(ClientActivityHealth target) {
		// An earlier expiry sorts first: 1000 against 4000 gives 1000 - 4000 = -3000, which is
		// negative. The long difference is cast to int before returning.
		return (int) (this.getServerExpiredTime() - target.getServerExpiredTime());
	}

	@Override
	public boolean expire() {
		long currentTime = System.currentTimeMillis();
		// The test is strict, so at exactly the expiry millisecond the lease still counts as live.
		return currentTime > serverExpiredTime;
	}

	@Override
	public int hashCode() {
		// Only IP and port feed the hash, matching equals. For example, an IP hash h and port 8080
		// give h * 65535 + 8080, wrapping as int arithmetic does.
		return ip.hashCode() * 65535 + port;
	}

	@Override
	public boolean equals(Object target) {
		if (!(target instanceof ClientActivityHealth)) {
			return false;
		}

		ClientActivityHealth ctarget = (ClientActivityHealth) target;
		boolean ipeq = StringUtils.equals(ip, ctarget.getIp());
		// Ports are compared by int value rather than by Integer identity.
		boolean porteq = port.intValue() == ctarget.getPort().intValue();

		return ipeq && porteq;
	}
}
