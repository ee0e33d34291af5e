/*
 * Sends server-initiated requests to connected clients. Each notify is validated and given a
 * default group and request time, then a target is chosen: the named client if its lease data is
 * an active Netty Channel, otherwise, when allowed, the first active client found in the same
 * service group. The notify is then offered to notifyMappingQueue and written to the chosen
 * channel as one JSON line. The array form validates every notify before queuing or sending any.
 */
package com.torvevio.platform.tcc.server.service.internal;

import com.alibaba.fastjson.JSON;
import com.torvevio.platform.tcc.common.dto.NetworkRequest;
import com.torvevio.platform.tcc.common.joinpoint.JoinPointerResponse;
import com.torvevio.platform.tcc.common.joinpoint.notify.AbstractNotify;
import com.torvevio.platform.tcc.common.joinpoint.notify.Notify;
import com.torvevio.platform.tcc.common.network.PriorityNotifyBlockingMapQueue;
import com.torvevio.platform.tcc.common.pojo.ClientActivityHealth;
import com.torvevio.platform.tcc.common.service.NotifyService;
import com.torvevio.platform.tcc.server.service.ClientActivityHealthService;

import io.netty.channel.Channel;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * 通知/请求服务处理类
 */
public class NotifyServiceImpl implements NotifyService {

	/**
	 * 客户端租约查询类
	 */
	private ClientActivityHealthService clientActivityHealthService;
	/**
	 * 服务端主动发送到客户端的请求队列
	 */
	private PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> notifyMappingQueue;

	public NotifyServiceImpl() {
	}

	public NotifyServiceImpl(ClientActivityHealthService clientActivityHealthService,
			PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> notifyMappingQueue) {
		this.clientActivityHealthService = clientActivityHealthService;
		this.notifyMappingQueue = notifyMappingQueue;
	}

	/**
	 * Validation comes first, so a rejected notify is never queued; the offer precedes the write,
	 * so the notify is already queued when the request goes out.
	 */
	public void notify(Notify notify, boolean allowGroup) {
		ClientActivityHealth activityClient = validateNoify(notify, allowGroup);
		notifyMappingQueue.offer(notify);
		sendRequest(activityClient, notify);
	}

	private ClientActivityHealth validateNoify(Notify notify, boolean allowGroup) {
		Validate.notNull(notify, "既有的通知信息必须传入，请检查!!");
		String ip = notify.getTargetIp();
		Validate.notBlank(ip, "特定客户端ip信息必须传入!!");
		Integer port = notify.getTargetPort();
		Validate.notNull(port, "特定客户端端口信息必须传入!!");
		String requestId = notify.getRequestId();
		Validate.notBlank(requestId, "通知/请求id信息必须传入!!");
		String serviceGroup = notify.getServiceGroup();
		// Defaults are written back into the notify, so the queued object and the sent request
		// carry the same values.
		if (serviceGroup == null) {
			serviceGroup = "";
			notify.setServiceGroup(serviceGroup);
		}
		LocalDateTime requestTime = notify.getRequestTime();
		if (requestTime == null) {
			requestTime = LocalDateTime.now();
			notify.setRequestTime(requestTime);
		}
		String requestUri = notify.getRequestUri();
		Validate.notBlank(requestUri, "向客户端主动通知/请求的资源路径，必须传入!!");
		ClientActivityHealth activityClient = this.clientActivityHealthService.findByIpAndPort(ip, port);
		// Lease data is cast to Channel, so data of any other type throws ClassCastException here.
		if (activityClient == null || activityClient.getData() == null
				|| (((Channel) activityClient.getData()).isActive()) == false) {
			activityClient = null;
			// Fallback only runs when allowGroup is true and the group is non-blank; the first
			// active client in the returned set's iteration order is chosen.
			if (!StringUtils.isBlank(serviceGroup) && allowGroup == true) {// 如果不允许同组功能，那么这里就不查同组了
				Set<ClientActivityHealth> otherClients = this.clientActivityHealthService
						.findByServerGroup(serviceGroup);
				if (otherClients != null) {
					for (ClientActivityHealth otherClient : otherClients) {
						if (otherClient.getData() != null && ((Channel) otherClient.getData()).isActive()) {
							activityClient = otherClient;
							break;
						}
					}
				}
			}
		}
		// With no active client found, Validate.notNull throws NullPointerException with this
		// message, before anything is queued.
		Validate.notNull(activityClient,
				"指定的客户端未被找到，最可能的情况是，指定客户端的租约信息已经失效，且没有服务组或服务组不存在可用的其它客户端!!");
		return activityClient;
	}

	/**
	 * 发送请求对象
	 * 
	 * @param activityClient
	 *            客户端租约对象
	 * @param notify
	 *            通知对象
	 */
	private void sendRequest(ClientActivityHealth activityClient, Notify notify) {
		Channel channel = (Channel) activityClient.getData();
		NetworkRequest request = new NetworkRequest();
		request.setData(notify.getRequestData());
		request.setRequestId(notify.getRequestId());
		request.setRequestTime(notify.getRequestTime());
		request.setRequestUri(notify.getRequestUri());
		// A null response URI is sent as "".
		request.setResponseUri((notify.getResponseUri() == null) ? "" : notify.getResponseUri());
		// Each request is serialized as JSON and ended with the platform line separator before
		// being flushed.
		String requestJson = JSON.toJSONString(request) + System.lineSeparator();
		channel.writeAndFlush(requestJson);
	}

	@Override
	public void notify(Notify[] notifies, boolean allowGroup) {
		Validate.notNull(notifies, "进行通知组发送时，通知组必须传入!!");
		// An empty array is rejected with IllegalArgumentException.
		Validate.isTrue(notifies.length > 0, "进行通知组发送时，通知组至少有一个通知信息!!");
		List<ClientActivityHealth> activityClients = new ArrayList<ClientActivityHealth>(notifies.length);
		// First pass only validates; if any notify fails, the exception leaves before any notify
		// is queued or sent.
		for (Notify notifyItem : notifies) {
			ClientActivityHealth activityClient = validateNoify(notifyItem, allowGroup);
			activityClients.add(activityClient);
		}
		// Indexes line up because activityClients was filled in the same order as notifies.
		for (int index = 0; index < notifies.length; index++) {
			Notify notifyItem = notifies[index];
			this.notifyMappingQueue.offer(notifyItem);
			sendRequest(activityClients.get(index), notifyItem);
		}
	}

	public void setClientActivityHealthService(ClientActivityHealthService clientActivityHealthService) {
		this.clientActivityHealthService = clientActivityHealthService;
	}

}
