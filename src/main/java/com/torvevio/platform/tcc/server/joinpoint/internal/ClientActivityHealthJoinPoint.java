/*
 * Handles client health updates on /server/health/update. The service group comes from a request
 * parameter, and the client's IP and port come from the Netty channel's remote address. All of
 * these, together with the channel itself, go to ClientActivityHealthService.
 */
package com.torvevio.platform.tcc.server.joinpoint.internal;

import com.torvevio.platform.tcc.common.joinpoint.annotation.JoinPointerParameter;
import com.torvevio.platform.tcc.common.joinpoint.annotation.JoinPointerUpperData;
import com.torvevio.platform.tcc.common.joinpoint.annotation.RequestMethod;
import com.torvevio.platform.tcc.server.service.ClientActivityHealthService;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientActivityHealthJoinPoint {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClientActivityHealthJoinPoint.class);

	private ClientActivityHealthService clientActivityHealthService;

	public ClientActivityHealthJoinPoint(ClientActivityHealthService clientActivityHealthService) {
		this.clientActivityHealthService = clientActivityHealthService;
	}

	public ClientActivityHealthJoinPoint() {

	}

	@RequestMethod(uriPath = "/server/health/update")
	public void update(@JoinPointerParameter(name = "serviceGroup") String serviceGroup,
			@JoinPointerUpperData Channel currentChannel) {
		String cServiceGroup = serviceGroup;
		// A missing service group is passed on as an empty string instead of null.
		if (cServiceGroup == null) {
			cServiceGroup = "";
		}

		Validate.notNull(clientActivityHealthService, "未设定服务层clientActivityHealthService，请检查配置信息");
		// The cast requires the channel's remote address to be an InetSocketAddress;
		// getHostAddress then yields the textual IP, not a host name.
		InetSocketAddress address = (InetSocketAddress) currentChannel.remoteAddress();
		String clientIp = address.getAddress().getHostAddress();
		Integer port = address.getPort();
		try {
			clientActivityHealthService.update(cServiceGroup, clientIp, port, currentChannel);
		}catch(RuntimeException e) {
			// A runtime failure is logged here and then rethrown, so the caller still receives it.
			LOGGER.error(e.getMessage(), e);
			throw e;
		}
	}

	public void setClientActivityHealthService(ClientActivityHealthService clientActivityHealthService) {
		this.clientActivityHealthService = clientActivityHealthService;
	}

}
