/*
 * Clears cached organization data for one tenant and organization when a Redisson topic message
 * arrives whose text is the two codes joined by a pipe. The text is split, must give exactly two
 * parts and a non-blank tenant code, and is then passed to the organization service.
 */
package com.torvevio.platform.user2.service.notifier;

import com.torvevio.platform.user2.sdk.service.organization.OrganizationVoService;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.listener.MessageListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 组织机构数据缓存清理组件
 */
@Component("OrgCacheMessageForTenantCodeAndOrgCodeListenerImpl")
public class OrgCacheMessageForTenantCodeAndOrgCodeListenerImpl
		implements MessageListener<String> {

	@Autowired
	private OrganizationVoService organizationVoService;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(OrgCacheMessageForTenantCodeAndOrgCodeListenerImpl.class);

	@Override
	public void onMessage(CharSequence channel, String tenantCodeAndOrgCode) {
		LOGGER.info("tenant org identity notifing ......");
		// StringUtils.split drops empty tokens and returns null for null input, so "t1|o1" gives
		// two parts, while "t1|" gives one and "a|b|c" gives three, and both are rejected below.
		String[] tenantCodeAndOrgCodeArray = StringUtils.split(tenantCodeAndOrgCode, "|");
		if(tenantCodeAndOrgCodeArray == null || tenantCodeAndOrgCodeArray.length != 2) {
			LOGGER.warn("tenant org identity string format error ......");
			return;
		}
		String tenantCode = tenantCodeAndOrgCodeArray[0];
		String orgCode = tenantCodeAndOrgCodeArray[1];
		// A whitespace-only tenant token, as in " |o1", passes the length check and is stopped
		// here without clearing anything.
		if (StringUtils.isBlank(tenantCode)) {
			return;
		}
		organizationVoService.clearCache(tenantCode, orgCode);
	}
}
