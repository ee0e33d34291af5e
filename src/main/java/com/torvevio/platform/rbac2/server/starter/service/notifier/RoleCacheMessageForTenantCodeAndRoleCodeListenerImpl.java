/*
 * Evicts one role's cache entry for one tenant when a Redis topic message arrives. The payload
 * must split into exactly a tenant code and a role code, or nothing is cleared.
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
 * 角色数据缓存清理组件（租户和角色维度，消息内容为"租户编码|角色编码"）
 */
@Component("RoleCacheMessageForTenantCodeAndRoleCodeListenerImpl")
public class RoleCacheMessageForTenantCodeAndRoleCodeListenerImpl implements MessageListener<String> {

	@Autowired
	private RoleVoCacheService roleVoCacheService;

	private static final Logger LOGGER = LoggerFactory.getLogger(RoleCacheMessageForTenantCodeAndRoleCodeListenerImpl.class);

	@Override
	public void onMessage(CharSequence channel, String tenantCodeAndRoleCode) {
		LOGGER.info("tenant role identity notifing ......");
		// split treats a run of '|' as one separator and drops empty tokens: "t1||r1" gives [t1,
		// r1], "t1|r1|x" gives three parts and is rejected, and null gives null.
		String[] tenantCodeAndRoleCodeArray = StringUtils.split(tenantCodeAndRoleCode, "|");
		if (tenantCodeAndRoleCodeArray == null || tenantCodeAndRoleCodeArray.length != 2) {
			LOGGER.warn("tenant role identity string format error ......");
			return;
		}
		String tenantCode = tenantCodeAndRoleCodeArray[0];
		String roleCode = tenantCodeAndRoleCodeArray[1];
		// Whitespace-only parts, as in " |r1", pass the length check but stop here without a
		// warning.
		if (StringUtils.isAnyBlank(tenantCode, roleCode)) {
			return;
		}
		roleVoCacheService.clearCache(tenantCode, roleCode);
	}
}
