/*
 * The default identifier generator ignores all four arguments and returns a random type-4 UUID
 * string. Because of that, its result is never null or empty, whatever the inputs.
 */
package com.torvevio.platform.tcc.common.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.service.UuidGenerationService;

import java.util.UUID;

/**
 * <p><b>businessUniqueUuid标识的生成方案默认实现</b><p/>
 *
 * <font color="red"> 业务单据号是一个平台内部的概念，默认必须以非空字符串的方式返回，也就是说，如果开发者未实现本服务，则此方法必须返回非 空字符串，否则无法使用平台的事务一致性流程</font>
 * 
 */
public class UuidGenerationServiceImpl implements UuidGenerationService {

	@Override
	public String generate(String serviceGroup, String clientIp, Integer clientPort, JSONObject data) {
		return UUID.randomUUID().toString();
	}

}
