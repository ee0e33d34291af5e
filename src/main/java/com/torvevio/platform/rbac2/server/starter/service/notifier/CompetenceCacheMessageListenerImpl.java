/*
 * Evicts the cached competence tree of one application when a Redis topic message carrying that
 * application code arrives through Redisson; the channel name is not used.
 */
package com.torvevio.platform.rbac2.server.starter.service.notifier;

import com.torvevio.platform.rbac2.sdk.service.CompetenceVoService;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.listener.MessageListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 功能树缓存清理组件（应用维度，消息内容为应用编码）
 */
@Component("CompetenceCacheMessageListenerImpl")
public class CompetenceCacheMessageListenerImpl implements MessageListener<String> {

	@Autowired
	private CompetenceVoService competenceVoService;

	private static final Logger LOGGER = LoggerFactory.getLogger(CompetenceCacheMessageListenerImpl.class);

	@Override
	public void onMessage(CharSequence channel, String appCode) {
		// This is logged before the blank check, so even messages that are ignored leave a log
		// line.
		LOGGER.info("app competence notifing ......");
		// A blank payload clears nothing.
		if (StringUtils.isBlank(appCode)) {
			return;
		}
		competenceVoService.clearCache(appCode);
	}
}
