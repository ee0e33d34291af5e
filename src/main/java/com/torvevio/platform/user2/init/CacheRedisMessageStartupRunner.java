/*
 * Once Spring publishes ApplicationReadyEvent, subscribes four injected listener beans to four
 * Redisson pub/sub topics: two for organization cache notices and two for position cache notices.
 * Each topic is read with String as the message type, and each listener is bound to one topic.
 * Because the listeners are added only at this point, after the context and its beans have fully
 * started, no topic message is handled before then.
 */
package com.torvevio.platform.user2.init;

import com.torvevio.platform.user2.service.notifier.OrgCacheMessageForTenantCodeAndOrgCodeListenerImpl;
import com.torvevio.platform.user2.service.notifier.OrgCacheMessageForTenantCodeListenerImpl;
import com.torvevio.platform.user2.service.notifier.PositionCacheMessageForTenantCodeAndOrgPositionListenerImpl;
import com.torvevio.platform.user2.service.notifier.PositionCacheMessageForTenantCodeListenerImpl;

import org.redisson.api.RedissonClient;
import org.redisson.api.RTopic;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * 应用启动完成后注册Redis缓存消息主题的监听<br/>
 */
@Component
public class CacheRedisMessageStartupRunner implements ApplicationListener<ApplicationReadyEvent>{
	
	/**
	 * Redisson client, used here only to get the four topics by name.
	 */
	@Autowired
	private RedissonClient redisson;
	@Autowired
	private OrgCacheMessageForTenantCodeAndOrgCodeListenerImpl orgCacheMessageForTenantCodeAndOrgCodeListener;
	@Autowired
	private OrgCacheMessageForTenantCodeListenerImpl orgCacheMessageForTenantCodeListener;
	@Autowired
	private PositionCacheMessageForTenantCodeAndOrgPositionListenerImpl positionCacheMessageForTenantCodeAndOrgPositionListener;
	@Autowired
	private PositionCacheMessageForTenantCodeListenerImpl positionCacheMessageForTenantCodeListener;

	/**
	 * Topic names must match the names the publishers use. Each addListener call registers a new
	 * subscription, so if this method ran a second time, every topic would gain a second listener.
	 */
	@Override
	public void onApplicationEvent(ApplicationReadyEvent event) {
		//机构租户监听
		RTopic topicForTenantOrg = redisson.getTopic("_TENANT_ORG_ROOT_NOTIFY");
		topicForTenantOrg.addListener(String.class, orgCacheMessageForTenantCodeListener);
		//机构租户和机构编码监听
		RTopic topicForTenantIdentityOrg = redisson.getTopic("_TENANT_ORGCODE_ROOT_NOTIFY");
		topicForTenantIdentityOrg.addListener(String.class, orgCacheMessageForTenantCodeAndOrgCodeListener);
		
		//职位租户监听
		RTopic topicForTenantPos = redisson.getTopic("_TENANT_POSITION_ROOT_NOTIFY");
		topicForTenantPos.addListener(String.class, positionCacheMessageForTenantCodeListener);
		//职位租户和机构职位编码监听
		RTopic topicForTenantIdentityPos = redisson.getTopic("_TENANT_POSITIONCODE_ROOT_NOTIFY");
		topicForTenantIdentityPos.addListener(String.class, positionCacheMessageForTenantCodeAndOrgPositionListener);
	}
}
