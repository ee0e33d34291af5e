/*
 * Gives the client access to a transaction context that the server holds under a uuid. set pushes
 * data to the server and does not wait for a reply. findByInstanceId sends a query with a response
 * URI through the parent's parking mechanism and blocks until responseFindByInstanceId passes the
 * matching reply back through unpark. Each request gets a fresh id from the id generation service,
 * which is called with four null arguments.
 */
package com.torvevio.platform.tcc.client.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.client.service.TransactionContextService;
import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.joinpoint.notify.Notify;
import com.torvevio.platform.tcc.common.service.NotifyService;
import com.torvevio.platform.tcc.common.service.UuidGenerationService;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;

/**
 * TransactionContextService接口的实现类
 */
public class TransactionContextServiceImpl extends AbstractParkableService implements TransactionContextService {

	private NotifyService notifyService;
	private UuidGenerationService idGenerationService;

	public TransactionContextServiceImpl(NotifyService notifyService, UuidGenerationService idGenerationService) {
		this.notifyService = notifyService;
		this.idGenerationService = idGenerationService;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void set(String uuid, JSONObject data) {
		// A blank uuid or null data is ignored and nothing is sent.
		if (StringUtils.isBlank(uuid)) {
			return;
		}
		if (data == null) {
			return;
		}

		Notify notify = new Notify();
		notify.setRequestData(data);
		String requestId = idGenerationService.generate(null, null, null, null);
		notify.setRequestId(requestId);
		notify.setRequestTime(LocalDateTime.now());
		// The uuid is appended without URL encoding; for example "abc" gives
		// "/server/context/set?uuid=abc".
		String requestUri = "/server/context/set?uuid=" + uuid;
		notify.setRequestUri(requestUri);
		// An empty response URI marks a request that expects no reply.
		notify.setResponseUri(StringUtils.EMPTY);

		// 此处只是将数据推送至服务器端，没有设置响应路径，所以不停靠等待回执
		notifyService.notify(notify, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JSONObject findByInstanceId(String uuid) {
		// A blank uuid returns null without contacting the server.
		if (StringUtils.isBlank(uuid)) {
			return null;
		}
		Notify notify = new Notify();
		String requestId = idGenerationService.generate(null, null, null, null);
		notify.setRequestId(requestId);
		notify.setRequestTime(LocalDateTime.now());
		String requestUri = "/server/context/getAll?uuid=" + uuid;
		notify.setRequestUri(requestUri);
		// Names the client endpoint that the server's answer should be sent to, carrying the same
		// uuid.
		String responseUri = "/client/context/responseFindByInstanceId?uuid=" + uuid;
		notify.setResponseUri(responseUri);

		// parking receives the Notify and a callback that sends it; the callback ignores its
		// argument and sends the captured Notify.
		NetworkResponse response = super.parking(notify, (item) -> {
			notifyService.notify(notify, false);
		});

		// The cast assumes the reply data is a JSONObject; any other type throws
		// ClassCastException.
		return (JSONObject) response.getResponseData();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void responseFindByInstanceId(NetworkResponse response) {
		// Releases the caller parked in findByInstanceId by handing this response to the parent.
		super.unpark(response);
	}
}
