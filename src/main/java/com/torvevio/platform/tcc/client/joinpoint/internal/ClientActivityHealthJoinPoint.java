/*
 * Receives replies addressed to "/client/health/update", the response URI that
 * NetworkActivityHealthTask puts on each heartbeat, and hands the channel and response to
 * ClientActivityHealthService. The service and group come either from the two-argument constructor
 * or, after the no-argument one, from the setters. The service must be set before the first reply
 * arrives.
 */
package com.torvevio.platform.tcc.client.joinpoint.internal;

import com.torvevio.platform.tcc.client.service.ClientActivityHealthService;
import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.joinpoint.annotation.JoinPointerUpperData;
import com.torvevio.platform.tcc.common.joinpoint.annotation.ResponseMethod;

import io.netty.channel.Channel;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端接口调用<br/>
 * 
 *
 * @see ClientActivityHealthService
 */
public class ClientActivityHealthJoinPoint {

	private static final Logger LOGGER = LoggerFactory.getLogger(ClientActivityHealthJoinPoint.class);

	private ClientActivityHealthService clientActivityHealthService;
	/**
	 * 当前系统所属服务分组
	 */
	private String group;

	public ClientActivityHealthJoinPoint(ClientActivityHealthService clientActivityHealthService, String group) {
		this.clientActivityHealthService = clientActivityHealthService;
		this.group = group;
	}
	
	public ClientActivityHealthJoinPoint() {
	}

	/*====================客户端后台服务调用开始=================*/
	@ResponseMethod(uriPath = "/client/health/update")
	public void update(@JoinPointerUpperData Channel currentChannel, @JoinPointerUpperData NetworkResponse response) {
		String cServiceGroup = this.group;
		if (cServiceGroup == null) {
			cServiceGroup = "";
		}
		// Validate.notNull throws a NullPointerException with this message when no service was
		// injected, for example after the no-argument constructor without a call to the setter.
		Validate.notNull(this.clientActivityHealthService, "未设定服务层clientActivityHealthService，请检查配置信息");
		try {
			this.clientActivityHealthService.update(currentChannel, response);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}
	}
	/*====================客户端后台服务调用结束=================*/

	/*====================注入服务层接口开始====================*/
	public void setClientActivityHealthService(ClientActivityHealthService clientActivityHealthService) {
		this.clientActivityHealthService = clientActivityHealthService;
	}
	/*====================注入服务层接口结束====================*/

	/*=====================注入相关配置项开始========================*/

	/**
	 * 当前服务所属分组分组名称<br/>
	 * 
	 * @param group
	 */
	public void setGroup(String group) {
		this.group = group;
	}

	/*=====================注入相关配置项结束========================*/
}
