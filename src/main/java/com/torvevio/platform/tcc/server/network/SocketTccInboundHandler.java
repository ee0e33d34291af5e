/*
 * Turns decoded JSON messages from a client channel into either responses or requests. A response
 * is converted to a NetworkResponse, timestamped if it carries no time, checked for its four
 * required fields, wrapped with its channel and handed to the blocking map queue under its request
 * id. A request is converted to a NetworkRequest, stamped with the receive time and checked for a
 * non-blank URI and a data value that is absent or a JSON object. Any failed request is answered
 * at once through ResponseConsumerQueue, and a valid one goes to the join point holder. Both
 * collaborators must be set, by constructor or setters, before messages arrive.
 */
package com.torvevio.platform.tcc.server.network;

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

/**
 * 基于Netty实现的tcc-server入栈控制器
 * 
 */
public class SocketTccInboundHandler extends AbstractTccInboundHandler {
	/**
	 * 日志工具类引用
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SocketTccInboundHandler.class);

	/**
	 * 切入点控制器
	 */
	private AbstractJoinPoinContentHolder joinPoinContentHolder;

	/**
	 * 请求队列管理器
	 */
	private PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> priorityRequestBlockingMapQueue;

	public SocketTccInboundHandler(AbstractJoinPoinContentHolder joinPoinContentHolder,
			PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> priorityRequestBlockingMapQueue) {
		this.joinPoinContentHolder = joinPoinContentHolder;
		this.priorityRequestBlockingMapQueue = priorityRequestBlockingMapQueue;
	}

	/**
	 * Leaves both collaborators null, so both setters must be called before the first message, or
	 * the queue or holder call at the end of each handler throws NullPointerException.
	 */
	public SocketTccInboundHandler() {
	}

	@Override
	protected void handleRespones(JSONObject existContentJson, Channel clientChannel) {
		NetworkResponse networkResponse = null;
		// A response that cannot be converted is only logged and dropped, and no reply goes back
		// to the sender.
		try {
			networkResponse = JSON.toJavaObject(existContentJson, NetworkResponse.class);
			// The sender's time is kept when present, and the local receive time fills it only
			// when it is missing.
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
		// These Validate checks throw NullPointerException or IllegalArgumentException out of this
		// method, unlike conversion failures, which are caught above; blank means null, empty or
		// whitespace only.
		Validate.notBlank(requestId, "接收到response信息，但是该信息中没有request id信息");
		Validate.notNull(responseCode, "接收到response信息，但是该信息中没有response code信息");
		Validate.notBlank(responseId, "接收到response信息，但是该信息中没有response id信息");
		Validate.notNull(success, "接收到response信息，但是该信息中没有success信息");

		JoinPointerResponse joinPointerResponse = new JoinPointerResponse(networkResponse, clientChannel);
		// Keying by request id lets the response be matched with the request it answers.
		priorityRequestBlockingMapQueue.mapping(requestId, joinPointerResponse);
	}

	@Override
	protected void handleRequest(JSONObject existContentJson, Channel clientChannel) {
		NetworkRequest networkRequest = null;
		try {
			networkRequest = JSON.toJavaObject(existContentJson, NetworkRequest.class);
			// The request time is always replaced with the server's receive time, whatever the
			// client sent.
			networkRequest.setRequestTime(LocalDateTime.now());
		} catch (RuntimeException e) {
			//java对象转换失败时，需要将错误信息直接响应给客户端
			LOGGER.error(e.getMessage(), e);
			// Null is passed as the request because conversion failed and there is no request
			// object to refer to.
			JoinPointerResponse result = ResponseToolkit.buildResponseForException(null, e, ResponseCode.E500, clientChannel);
			ResponseConsumerQueue.append(result);
			return;
		}
		String requestUri = networkRequest.getRequestUri();
		// A null, empty or whitespace-only URI is answered with E500 and never reaches the join
		// point holder.
		if (StringUtils.isBlank(requestUri)) {
			IllegalArgumentException e = new IllegalArgumentException("错误的请求信息(uri资源路径)");
			JoinPointerResponse result = ResponseToolkit.buildResponseForException(networkRequest, e, ResponseCode.E500, clientChannel);
			ResponseConsumerQueue.append(result);
			return;
		}
		Object dataObject = networkRequest.getData();
		// Null data is allowed; a data value such as [1,2] arrives as a JSON array rather than a
		// JSONObject and is rejected with E500.
		if (dataObject != null && !(dataObject instanceof JSONObject)) {
			IllegalArgumentException e = new IllegalArgumentException("请求信息中，data属性只能传递json object形式的数据，请检查!!");
			JoinPointerResponse result = ResponseToolkit.buildResponseForException(networkRequest, e, ResponseCode.E500, clientChannel);
			ResponseConsumerQueue.append(result);
			return;
		}
		joinPoinContentHolder.resolve(networkRequest, clientChannel);
	}

	public void setJoinPoinContentHolder(AbstractJoinPoinContentHolder joinPoinContentHolder) {
		this.joinPoinContentHolder = joinPoinContentHolder;
	}

	public void setPriorityRequestBlockingMapQueue(PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> priorityRequestBlockingMapQueue) {
		this.priorityRequestBlockingMapQueue = priorityRequestBlockingMapQueue;
	}
}
