package com.torvevio.platform.tcc.client.service;

import com.torvevio.platform.tcc.common.dto.NetworkResponse;

import io.netty.channel.Channel;

/**
 * 客户端活跃状态健康检测服务接口
 */
public interface ClientActivityHealthService {

	/**
	 * 根据服务端的回执信息，更新当前channel的活跃状态
	 * 
	 * @param channel
	 * @param response
	 */
	void update(Channel channel, NetworkResponse response);
}
