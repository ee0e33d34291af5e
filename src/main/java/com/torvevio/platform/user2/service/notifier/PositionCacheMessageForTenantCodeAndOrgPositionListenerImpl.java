/*
 * Clears cached position data for one tenant and position when a Redisson topic message arrives
 * whose text is the two codes joined by a pipe. The text is split, must give exactly two parts and
 * a non-blank tenant code, and is then passed to the position service.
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
@Component("PositionCacheMessageForTenantCodeAndOrgPositionListenerImpl")
public class PositionCacheMessageForTenantCodeAndOrgPositionListenerImpl
		implements MessageListener<String> {

	@Autowired
	private PositionVoService positionVoService;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(PositionCacheMessageForTenantCodeAndOrgPositionListenerImpl.class);

	@Override
	public void onMessage(CharSequence channel, String tenantCodeAndPositionCode) {
		LOGGER.info("tenant position identity notifing ......");
		// Empty tokens are dropped by the split, so "t1|p1" yields two parts, while "t1|" yields
		// one and "a|b|c" yields three, and both fail the check below.
		String[] tenantCodeAndPositionCodeArray = StringUtils.split(tenantCodeAndPositionCode, "|");
		if(tenantCodeAndPositionCodeArray == null || tenantCodeAndPositionCodeArray.length != 2) {
			LOGGER.warn("tenant position identity string format error ......");
			return;
		}
		String tenantCode = tenantCodeAndPositionCodeArray[0];
		String positionCode = tenantCodeAndPositionCodeArray[1];
		// A whitespace-only tenant token, as in " |p1", gets past the length check and ends here
		// with nothing cleared.
		if (StringUtils.isBlank(tenantCode)) {
			return;
		}
		positionVoService.clearCache(tenantCode, positionCode);
	}
}
