/*
 * Once Spring reports the application ready, this subscribes three listener beans to Redisson
 * topics that carry String messages asking for role-cache and competence-cache refreshes. Each
 * topic is taken from the shared RedissonClient by name and bound to one injected listener. The
 * two role topic names come from RoleVoCacheService constants, while the competence topic uses a
 * literal. Because Redis pub/sub keeps no messages, anything published before this runs never
 * reaches this node.
 */
package com.torvevio.platform.rbac2.server.starter.init;

import com.torvevio.platform.rbac2.sdk.service.RoleVoCacheService;
import com.torvevio.platform.rbac2.server.starter.service.notifier.CompetenceCacheMessageListenerImpl;
import com.torvevio.platform.rbac2.server.starter.service.notifier.RoleCacheMessageForTenantCodeAndRoleCodeListenerImpl;
import com.torvevio.platform.rbac2.server.starter.service.notifier.RoleCacheMessageForTenantCodeListenerImpl;

import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * 应用启动完成后注册角色、功能缓存消息主题的监听<br/>
 * 主题名称与RoleVoCacheServiceImpl、CompetenceVoServiceImpl发布消息时使用的名称一致
 */
@Component
public class RbacCacheRedisMessageStartupRunner implements ApplicationListener<ApplicationReadyEvent> {

	@Autowired
	private RedissonClient redisson;
	@Autowired
	private RoleCacheMessageForTenantCodeListenerImpl roleCacheMessageForTenantCodeListener;
	@Autowired
	private RoleCacheMessageForTenantCodeAndRoleCodeListenerImpl roleCacheMessageForTenantCodeAndRoleCodeListener;
	@Autowired
	private CompetenceCacheMessageListenerImpl competenceCacheMessageListener;

	@Override
	public void onApplicationEvent(ApplicationReadyEvent event) {
		//角色租户监听
		RTopic topicForTenantRole = redisson.getTopic(RoleVoCacheService.TENANT_ROLE_NOTIFY);
		// The String.class argument makes Redisson decode each payload as a String, so the
		// listener's message type has to be String.
		topicForTenantRole.addListener(String.class, roleCacheMessageForTenantCodeListener);
		//角色租户和角色编码监听
		RTopic topicForTenantIdentityRole = redisson.getTopic(RoleVoCacheService.TENANT_ROLE_IDENTITY_NOTIFY);
		topicForTenantIdentityRole.addListener(String.class, roleCacheMessageForTenantCodeAndRoleCodeListener);
		//功能树（应用）监听
		RTopic topicForCompetence = redisson.getTopic("_ALL_COMPETENCE_NOTIFY");
		topicForCompetence.addListener(String.class, competenceCacheMessageListener);
	}
}
