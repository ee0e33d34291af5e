/*
 * Takes JSON messages received on a channel in two forms, responses and requests. A response is
 * converted to a NetworkResponse, checked for its required fields, paired with its channel and
 * mapped by request id into the shared priority notify queue. A request is converted to a
 * NetworkRequest and checked. A malformed one yields an E500 response appended to
 * ResponseConsumerQueue, and a valid one is passed with its channel to the join point content
 * holder.
 */
package com.torvevio.platform.tcc.client.network;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.dto.NetworkRequest;
import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.dto.ResponseCode;
import com.torvevio.platform.tcc.common.joinpoint.AbstractJoinPoinContentHolder;
import com.torvevio.platform.tcc.common.joinpoint.JoinPointerResponse;
import com.torvevio.platform.tcc.common.joinpoint.ResponseConsumerQueue;
import com.torvevio.platform.tcc.common.joinpoint.ResponseToolkit;
import com.torvevio.platform.tcc.common.joinpoint.notify.AbstractNotify;
import com.torvevio.platform.tcc.common.network.AbstractTccInboundHandler;
import com.torvevio.platform.tcc.common.network.PriorityNotifyBlockingMapQueue;

import io.netty.channel.Channel;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketTccInboundHandler extends AbstractTccInboundHandler {

	/**
	 * Both collaborators are null after the no-argument constructor, so the setters must run
	 * before any message is handled.
	 */
	private AbstractJoinPoinContentHolder joinPoinContentHolder;
	private PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> priorityRequestBlockingMapQueue;

	private static final Logger LOGGER = LoggerFactory.getLogger(SocketTccInboundHandler.class);

	public SocketTccInboundHandler(AbstractJoinPoinContentHolder joinPoinContentHolder, PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> priorityRequestBlockingMapQueue) {
		this.joinPoinContentHolder = joinPoinContentHolder;
		this.priorityRequestBlockingMapQueue = priorityRequestBlockingMapQueue;
	}

	public SocketTccInboundHandler() {
	}

	@Override
	protected void handleRespones(JSONObject existContentJson, Channel clientChannel) {
		// Every raw response is written to standard output before parsing.
		System.out.println(existContentJson.toJSONString());
		NetworkResponse networkResponse = null;
		try {
			networkResponse = JSON.toJavaObject(existContentJson, NetworkResponse.class);
			// A missing response time is filled with the local receive time; a time sent by the
			// peer is kept.
			if (networkResponse.getResponseTime() == null) {
				networkResponse.setResponseTime(LocalDateTime.now());
			}
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return;
		}

		String requestId = networkResponse.getRequestId();
		ResponseCode responseCode = networkResponse.getResponseCode();
		String responseId = networkResponse.getResponseId();
		Boolean success = networkResponse.getSuccess();
		// These checks throw NullPointerException for a missing value or IllegalArgumentException
		// for a blank id out of this method, so a response lacking any of the four fields is never
		// mapped.
		Validate.notBlank(requestId, "接收到response信息，但是该信息中没有request id信息");
		Validate.notNull(responseCode, "接收到response信息，但是该信息中没有response code信息");
		Validate.notBlank(responseId, "接收到response信息，但是该信息中没有response id信息");
		Validate.notNull(success, "接收到response信息，但是该信息中没有success信息");

		JoinPointerResponse joinPointerResponse = new JoinPointerResponse(networkResponse, clientChannel);
		// Keyed by requestId, so the entry lines up with the request it answers.
		this.priorityRequestBlockingMapQueue.mapping(requestId, joinPointerResponse);
	}

	@Override
	protected void handleRequest(JSONObject existContentJson, Channel clientChannel) {
		NetworkRequest networkRequest = null;
		try {
			networkRequest = JSON
					.toJavaObject(existContentJson, NetworkRequest.class);
			// Unlike responses, the request time is always overwritten with the local receive
			// time.
			networkRequest.setRequestTime(LocalDateTime.now());
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			// No request could be parsed, so null stands in for it; the E500 response is still
			// queued with clientChannel.
			JoinPointerResponse result = ResponseToolkit
					.buildResponseForException(null, e, ResponseCode.E500, clientChannel);
			ResponseConsumerQueue.append(result);
			return;
		}
		String requestUri = networkRequest.getRequestUri();
		if (StringUtils.isBlank(requestUri)) {
			JoinPointerResponse result = ResponseToolkit.buildResponseForException(networkRequest,
					new IllegalArgumentException("错误的请求信息(uri资源路径)"), ResponseCode.E500, clientChannel);
			ResponseConsumerQueue.append(result);
			return;
		}
		Object dataObject = networkRequest.getData();
		// Null data is allowed; anything else must already be a JSONObject, so an array or a bare
		// value yields E500.
		if (dataObject != null && !(dataObject instanceof JSONObject)) {
			JoinPointerResponse result = ResponseToolkit.buildResponseForException(networkRequest,
					new IllegalArgumentException("请求信息中，data属性只能传递json object形式的数据，请检查!!"),
					ResponseCode.E500, clientChannel);
			ResponseConsumerQueue.append(result);
			return;
		}
		// Only a request that passed every check reaches the holder.
		this.joinPoinContentHolder.resolve(networkRequest, clientChannel);
	}

	public void setJoinPoinContentHolder(AbstractJoinPoinContentHolder joinPoinContentHolder) {
		this.joinPoinContentHolder = joinPoinContentHolder;
	}

	public void setPriorityRequestBlockingMapQueue(
			PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> priorityRequestBlockingMapQueue) {
		this.priorityRequestBlockingMapQueue = priorityRequestBlockingMapQueue;
	}
}
