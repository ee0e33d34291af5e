/*
 * Clears all cached position data for one tenant when a Redisson topic message carrying just the
 * tenant code arrives. A null or blank code is ignored after logging.
 */
package com.torvevio.platform.user2.service.notifier;

import com.torvevio.platform.user2.sdk.service.position.PositionVoService;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.listener.MessageListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 职位数据缓存清理组件
 */
@Component("PositionCacheMessageForTenantCodeListenerImpl")
public class PositionCacheMessageForTenantCodeListenerImpl
		implements MessageListener<String> {

	@Autowired
	private PositionVoService positionVoService;

	private static final Logger LOGGER = LoggerFactory.getLogger(PositionCacheMessageForTenantCodeListenerImpl.class);

	@Override
	public void onMessage(CharSequence channel, String tenantCode) {
		LOGGER.info("tenant position notifing ......");
		if (StringUtils.isBlank(tenantCode)) {
			return;
		}
		positionVoService.clearCache(tenantCode);
	}
}
