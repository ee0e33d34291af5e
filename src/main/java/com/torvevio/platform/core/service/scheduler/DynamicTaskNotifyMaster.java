/*
 * Keeps one background loop per process that competes for a Redis mutex under a configurable key.
 * While it holds the mutex it calls loading() on the scheduler service every 30 seconds; when it
 * cannot get the mutex it calls unloading() and tries again. A static flag shared by all instances
 * keeps a second loop from starting, and the flag is cleared when the loop exits.
 */
package com.torvevio.platform.core.service.scheduler;

import com.torvevio.platform.common.service.redis.RedisMutexService;
import com.torvevio.platform.core.service.DynamicTaskSchedulerService;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * 动态任务调度-每台主机，维持一个定时器循环，检测-占有锁，或有主锁，
 * 则进行动态任务调度的过程，否则，连续的等待或失败，如果被超时锁拥有
 * 
 *
 */
@Component("_DynamicTaskNotifyMaster")
public class DynamicTaskNotifyMaster {

	@Autowired
	private RedisMutexService redisMutexService;
	@Autowired
	private DynamicTaskSchedulerService dynamicTaskSchedulerService;
	@Value(value = "${scheduler.lockKey:_REDIS_LOCK_KEY_DYNAMICTASK}")
	private String dynamicTaskLockKey;
	/**
	 * Static, so the guard covers every instance of this class; it is read first without a lock as
	 * a fast exit, then checked again inside the class-level synchronized block.
	 */
	private static boolean notifyingMaster = false;
	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTaskNotifyMaster.class);

	/**
	 * Runs asynchronously. Once one caller claims notifyingMaster, every later call returns at once
	 * until the claiming loop is interrupted.
	 */
	@Async
	public void notifyMaster() {
		if (notifyingMaster) {
			return;
		}
		int guard = 0;
		for (; guard++ != Integer.MAX_VALUE;) {
			// Both branches leave this loop on its first pass, so its only work is to claim the
			// flag under a lock on DynamicTaskSchedulerService.class, letting at most one caller
			// go on.
			synchronized (DynamicTaskSchedulerService.class) {
				if (!notifyingMaster) {
					notifyingMaster = true;
					break;
				} else {
					return;
				}
			}
		}
		int loopCount = 0;

		for (; loopCount++ != Integer.MAX_VALUE;) {
			boolean succLock = false;
			try {
				succLock = redisMutexService.tryLock(dynamicTaskLockKey, TimeUnit.SECONDS, 10);
				if (succLock) {
					// The inner loop shares loopCount with the outer one, and wait releases only
					// this object's monitor, so the Redis mutex stays held between loading() calls
					// that run 30000 ms apart.
					synchronized (this) {
						for (; loopCount++ != Integer.MAX_VALUE;) {
							this.dynamicTaskSchedulerService.loading();
							this.wait(1000 * 30);
						}
					}
					break;
				} else {
					this.dynamicTaskSchedulerService.unloading();
				}
			} catch (RuntimeException | InterruptedException e) {
				LOGGER.warn(e.getMessage());
				// An interrupt from wait ends the loop with the thread's interrupt status
				// restored; the finally block still releases the mutex if it was taken.
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
					break;
				}
				weWaiting();
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
			} finally {
				if (succLock) {
					redisMutexService.unlock(dynamicTaskLockKey);
				}
			}
		}
		// The loop ends only when interrupted; a later call may start it again.
		notifyingMaster = false;
	}
	
	/**
	 * 等待
	 */
	private void weWaiting() {
		// Pauses 30000 ms after a runtime error before the next lock attempt; an interrupt is
		// logged and flagged again so the caller's check ends its loop.
		synchronized (this) {
			try {
				this.wait(1000 * 30);
			} catch (RuntimeException | InterruptedException e) {
				LOGGER.warn(e.getMessage());
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
