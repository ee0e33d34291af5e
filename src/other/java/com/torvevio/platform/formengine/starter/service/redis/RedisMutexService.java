/*
 * Key-based mutual exclusion: lock or tryLock a key, unlock the same key afterwards, and ask
 * whether it is held.
 */
package com.torvevio.platform.formengine.starter.service.redis;

import java.util.concurrent.TimeUnit;

public interface RedisMutexService {
	/*
	 * 上锁
	 */
	public void lock(String key);
	
	/*
	 * 锁定一个key值
	 */
	public void tryLock(String key,TimeUnit unit,int timeout);
	
	/*
	 * 解锁
	 */
	public void unlock(String key);
	
	/*
	 * 判断是否锁住
	 */
	public boolean islock(String key);
}
