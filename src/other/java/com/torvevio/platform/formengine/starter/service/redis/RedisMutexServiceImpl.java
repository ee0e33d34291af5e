/*
 * Implements the key mutex on Redisson distributed locks: each method checks the key, gets the
 * RLock named by that key from the injected client, and delegates to it. A successful lock or
 * tryLock must be paired with unlock on the same key.
 */
package com.torvevio.platform.formengine.starter.service.redis;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("RedisMutexService")
public class RedisMutexServiceImpl implements RedisMutexService {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(RedisMutexServiceImpl.class);
	
	@Autowired
	private RedissonClient redissonClient;

	
	/**
	 *  对一个key值进行加锁
	 * @param key
	 */
	@Override
	public void lock( String key) {
		Validate.notBlank(key,"RedisMutexService key is null!!");
		RLock rlock = redissonClient.getLock(key);
		// Blocks with no wait limit until the lock is acquired.
		rlock.lock();
	}
	
	/**
	 * 在给定时间内尝试对一个key值加锁
	 * @param key
	 * @param unit
	 * @param timeout
	 */
	@Override
	public void tryLock(String key,TimeUnit unit,int timeout) {
		Validate.notBlank(key,"RedisMutexService key is null!!");
		Validate.notNull(unit,"RedisMutexService TimeUnit is null!!");
		Validate.isTrue(timeout > 0, "RedisMutexService timeout <= 0!! ");
		
		RLock rlock = redissonClient.getLock(key);
		try {
			// tryLock returns false once the wait runs out; for example, timeout 5 with SECONDS
			// waits at most five seconds. That failure becomes an exception, so returning normally
			// means the lock is held.
			if (!rlock.tryLock(timeout,unit)) {
				throw new IllegalStateException("RedisMutexService tryLock timeout!! key=" + key);
			}
		} catch (InterruptedException e) {
			LOGGER.error(e.getMessage(),e);
			// Restores the interrupt flag that the caught exception cleared, so callers can still
			// see the interruption.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("RedisMutexService tryLock interrupted!! key=" + key, e);
		}
	}
	
	
	/**
	 * 释放锁
	 */
	@Override
	public void unlock(String key) {
		Validate.notBlank(key,"RedisMutexService key is null!!");
		
		RLock rlock = redissonClient.getLock(key);
		// Redisson locks are held per thread, so call this from the thread that took the lock.
		rlock.unlock();
	}
	
	/**
	 * 判断当前key值是否被锁定
	 */
	@Override
	public boolean islock(String key) {
		Validate.notBlank(key,"RedisMutexService key is null!!");
		
		RLock rlock = redissonClient.getLock(key);
		return rlock.isLocked();
	}

}
