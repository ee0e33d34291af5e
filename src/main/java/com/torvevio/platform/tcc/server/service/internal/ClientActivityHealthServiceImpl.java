/*
 * Records client leases on the master node. update validates the address, waits for the first
 * election result, rejects the call unless this node is MASTER, then stores a new ClientAdjustInfo
 * in a static ClientActivityHealthMap keyed "ip:port" and hands it to the TenancyProducer. Because
 * the map is static, every instance reads and writes the same leases. As an Observer, the second
 * update removes the lease for an address when notified with a ClientActivityHealth and logs its
 * expiry time.
 */
package com.torvevio.platform.tcc.server.service.internal;

import com.torvevio.platform.tcc.common.exception.IgnoreActivityHealthException;
import com.torvevio.platform.tcc.common.pojo.ClientActivityHealth;
import com.torvevio.platform.tcc.common.tenancy.ClientAdjustInfo;
import com.torvevio.platform.tcc.common.tenancy.TenancyProducer;
import com.torvevio.platform.tcc.server.elect.NodeStatus;
import com.torvevio.platform.tcc.server.elect.TccServerNodeStatus;
import com.torvevio.platform.tcc.server.service.ClientActivityHealthService;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端健康状态服务的实现方法
 */
public class ClientActivityHealthServiceImpl extends AbstractElectListener implements ClientActivityHealthService, Observer {

	private static final String IP_AND_PORT = "%s:%d";
	/**
	 * 日志变量
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ClientActivityHealthServiceImpl.class);
	/**
	 * 客户端租约管理器
	 */
	private static ClientActivityHealthMap clientActivityHealthMap = new ClientActivityHealthMap();

	/**
	 * 租约生产者，用于记录客户端租约
	 */
	private TenancyProducer tenancyProducer;

	public ClientActivityHealthServiceImpl() {
	}

	public ClientActivityHealthServiceImpl(TenancyProducer tenancyProducer) {
		this.tenancyProducer = tenancyProducer;
	}

	@Override
	public void update(String serviceGroup, String ip, Integer port, Object data) {
		// The producer must be set by the constructor or setter first; otherwise Validate.notNull
		// throws NullPointerException.
		Validate.notNull(tenancyProducer, "当前服务层未注册租约生产者，不能工作，请检查服务器设定!!");
		String cServiceGroup = StringUtils.trim(serviceGroup);
		// StringUtils.trim returns null for null input, so a null group becomes ""; "  a " becomes
		// "a".
		if (cServiceGroup == null) {
			cServiceGroup = "";
		}
		// 检查ip和端口信息
		validIpAndPort(ip, port);
		// Blocks until an election callback has fired; a node that is not MASTER then throws
		// IgnoreActivityHealthException and stores nothing.
		this.checkElectorNotify();
		TccServerNodeStatus nodeStatus = TccServerNodeStatus.getTccServerNodeStatus();
		if (nodeStatus.getStatus() != NodeStatus.MASTER) {
			throw new IgnoreActivityHealthException("当前tcc-server节点不是master状态，不允许记录客户端租约情况，租约更新请求被忽略!!");
		}
		// A fresh entry replaces any earlier one for the same address, including its data.
		ClientActivityHealth activityHealth = new ClientAdjustInfo();
		activityHealth.setServiceGroup(cServiceGroup);
		activityHealth.setIp(ip);
		activityHealth.setPort(port);
		activityHealth.setData(data);
		String ipAndPort = String.format(IP_AND_PORT, ip, port);
		// The map is written before the producer is called, so if appendClientTenancy throws, the
		// entry is already in the map.
		clientActivityHealthMap.put(ipAndPort, activityHealth);
		this.tenancyProducer.appendClientTenancy(activityHealth);
	}

	/**
	 * 校验指定的客户端ip与端口信息是否正确
	 * 
	 * @param ip
	 *            客户端ip
	 * @param port
	 *            客户端端口号
	 */
	private void validIpAndPort(String ip, Integer port) {
		Validate.notBlank(ip, "ip invalid !!");
		// The port is unboxed here, so a null port throws NullPointerException; the accepted range
		// is 1 to 65535.
		Validate.isTrue(port > 0 && port <= 65535, "port invalid!!");
	}

	@Override
	public Object getDate(String ip, Integer port) {
		// 检查ip和端口信息
		validIpAndPort(ip, port);
		String ipAndPort = String.format(IP_AND_PORT, ip, port);
		ClientActivityHealth c = clientActivityHealthMap.get(ipAndPort);
		// Null when no lease is stored for the address, as well as when the lease carries no data.
		return c == null ? null : c.getData();
	}

	@Override
	public ClientActivityHealth findByIpAndPort(String ip, Integer port) {
		// 检查ip和端口信息
		validIpAndPort(ip, port);
		String ipAndPort = String.format(IP_AND_PORT, ip, port);
		return clientActivityHealthMap.get(ipAndPort);
	}

	@Override
	public Set<ClientActivityHealth> findByServerGroup(String serviceGroup) {
		// A null group returns null; "  " trims to "" and finds entries stored with a blank group.
		if (serviceGroup == null) {
			return null;
		}
		String cServiceGroup = StringUtils.trim(serviceGroup);
		return clientActivityHealthMap.findByServerGroup(cServiceGroup);
	}

	@Override
	public Set<ClientActivityHealth> findAllClients() {
		Collection<ClientActivityHealth> values = clientActivityHealthMap.findAll();
		// An empty map gives null, not an empty set, so callers must check for null.
		if (values == null || values.isEmpty()) {
			return null;
		}
		return Sets.newHashSet(values);
	}

	@Override
	public void update(Observable o, Object target) {
		// Notifications carrying anything other than a ClientActivityHealth are ignored.
		if (!(target instanceof ClientActivityHealth)) {
			return;
		}
		ClientActivityHealth ctarget = (ClientActivityHealth) target;
		String ip = ctarget.getIp();
		Integer port = ctarget.getPort();
		long serverExpiredTime = ctarget.getServerExpiredTime();
		// The expiry is taken as epoch milliseconds and rendered in the Asia/Shanghai zone, only
		// for the log line.
		LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(serverExpiredTime),
				ZoneId.of("Asia/Shanghai"));
		DateTimeFormatterBuilder dateTimeFormatterBuilder = new DateTimeFormatterBuilder();
		DateTimeFormatter dateTimeFormatter = dateTimeFormatterBuilder.appendPattern("yyyy-MM-dd HH:mm:ss.SSS")
				.toFormatter();
		String serverExpiredTimeValue = dateTimeFormatter.format(localDateTime);
		String serviceGroup = ctarget.getServiceGroup();
		String ipAndPort = String.format(IP_AND_PORT, ip, port);
		// Removal goes by address alone, so it removes whichever entry is currently stored under
		// that ip:port.
		clientActivityHealthMap.remove(ipAndPort);
		LOGGER.info(
				String.format("-----------客户端[%s:%d]，所属服务组%s，截止%s租约失效", ip, port, serviceGroup, serverExpiredTimeValue));
	}

	public void setTenancyProducer(TenancyProducer tenancyProducer) {
		this.tenancyProducer = tenancyProducer;
	}
}
