/*
 * Evicts all cached roles of one tenant when a Redis topic message carrying that tenant code
 * arrives; the channel name is not used.
 */
package com.torvevio.platform.rbac2.server.starter.service.notifier;

import com.torvevio.platform.rbac2.sdk.service.RoleVoCacheService;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.listener.MessageListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 角色数据缓存清理组件（租户维度，消息内容为租户编码）
 */
@Component("RoleCacheMessageForTenantCodeListenerImpl")
public class RoleCacheMessageForTenantCodeListenerImpl implements MessageListener<String> {

	@Autowired
	private RoleVoCacheService roleVoCacheService;

	private static final Logger LOGGER = LoggerFactory.getLogger(RoleCacheMessageForTenantCodeListenerImpl.class);

	@Override
	public void onMessage(CharSequence channel, String tenantCode) {
		LOGGER.info("tenant role notifing ......");
		// A blank payload is dropped silently after the info log, so nothing is cleared.
		if (StringUtils.isBlank(tenantCode)) {
			return;
		}
		roleVoCacheService.clearCache(tenantCode);
	}
}
