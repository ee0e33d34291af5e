/*
 * Base notification type: a keyed SelfKey that must also report its request time.
 */
package com.torvevio.platform.tcc.common.joinpoint.notify;

import java.time.LocalDateTime;

/**
 * 抽象消息通知
 */
public abstract class AbstractNotify implements SelfKey {

	
	public abstract LocalDateTime getRequestTime();
	
}
