/*
 * A contract for building a unique identifier from a client's group, address and data.
 */
package com.torvevio.platform.tcc.common.service;

import com.alibaba.fastjson.JSONObject;

public interface UuidGenerationService {

	/**
	 * 生成指定的唯一标识
	 */
	public String generate(String serviceGroup, String clientIp, Integer clientPort, JSONObject data);
}
