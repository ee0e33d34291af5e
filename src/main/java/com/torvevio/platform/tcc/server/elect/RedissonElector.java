/*
 * Elects a master among server nodes with a Redisson distributed lock. asyncElect starts one
 * background thread that keeps trying the lock, records MASTER or STANDBY in the shared
 * TccServerNodeStatus instance, and calls notifyAll on the RedissonElector class monitor.
 * awaitGetNodeStatus blocks on that monitor until a status exists. Listeners hear about a role
 * only when it changes, including the first result.
 */
package com.torvevio.platform.tcc.server.elect;

import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于redisson的选主策略实现
 */
public class RedissonElector extends AbstractElector {

	private static final String DEFAULT_ELECTOR_KEY = "tcc_server_elector_key";

	private static final Logger LOGGER = LoggerFactory.getLogger(RedissonElector.class);

	private RedissonClient redissonClient;
	private String lockKeyName;
	private TccServerNodeStatus tccServerNodeStatus = null;
	/**
	 * Volatile so the unlocked first check in asyncElect sees a value written inside the class
	 * lock, and only one election thread is started.
	 */
	private volatile boolean excuteAsyncElect = false;

	public RedissonElector(RedissonClient redissonClient) {
		this(redissonClient, DEFAULT_ELECTOR_KEY);
	}

	public RedissonElector(RedissonClient redissonClient, String lockKeyName) {
		this.redissonClient = redissonClient;
		this.lockKeyName = lockKeyName;
		Validate.notBlank(this.lockKeyName, "错误的lock key name请检查!!");
	}

	/**
	 * 异步选主
	 */
	@Override
	public void asyncElect() {
		Validate.notNull(redissonClient, "未传入客户端对象，请检查!!");
		if (excuteAsyncElect) {
			return;
		}
		synchronized (RedissonElector.class) {
			if (excuteAsyncElect) {
				return;
			}
			excuteAsyncElect = true;
			ThreadFactory threadFactory = new ThreadFactory() {

				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "redisson-elector-thread");
				}
			};
			// One thread and a SynchronousQueue with no queued work; the pool's only task is the
			// long-running election loop.
			ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1000, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory);
			executor.execute(new RedissonElectorRunnable());
		}
	}

	/**
	 * 触发当前节点成为master之后的监听器回调方法
	 */
	private void notifyBeMaster() {
		Set<ElectListener> electListeners = this.electListeners;
		if (electListeners == null || electListeners.isEmpty()) {
			return;
		}
		// Each listener is guarded separately, so a runtime failure in one is logged and the rest
		// still run.
		for (ElectListener electListener : electListeners) {
			try {
				electListener.onBeMaster();
			}catch(RuntimeException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * 触发当前节点成为standby之后的监听器回调方法
	 */
	private void notifyBeStandby() {
		Set<ElectListener> electListeners = this.electListeners;
		if (electListeners == null || electListeners.isEmpty()) {
			return;
		}
		for (ElectListener electListener : electListeners) {
			try {
				electListener.onBeStandby();
			}catch(RuntimeException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * 阻塞等待，直至获取到当前节点的选主结果
	 */
	@Override
	public TccServerNodeStatus awaitGetNodeStatus() {
		while (tccServerNodeStatus == null) {
			try {
				synchronized (RedissonElector.class) {
					// Woken by the notifyAll in doLock; the loop rechecks the field because wait
					// can also return before any status is recorded.
					RedissonElector.class.wait();
				}
			} catch (InterruptedException e) {
				LOGGER.error(e.getMessage(), e);
				Thread.currentThread().interrupt();
				// An interrupt restores the flag and then ends the whole process with exit code
				// -1.
				System.exit(-1);
			}
		}
		return tccServerNodeStatus;
	}

	/**
	 * 基于redisson的选主策略执行类
	 */
	public class RedissonElectorRunnable implements Runnable {

		/**
		 * Last role seen by this thread: 1 for MASTER, 2 for STANDBY, and null before the first
		 * cycle; it limits listener calls to role changes.
		 */
		private Integer currentStatus;

		@Override
		public void run() {
			RedissonClient redissonClient = RedissonElector.this.redissonClient;
			String lockKeyName = RedissonElector.this.lockKeyName;

			boolean succLock = false;
			RLock rlock = null;
			long count = 0;
			try {
				while (true) {
					count++;
					if (count == Long.MAX_VALUE) {
						break;
					}
					rlock = redissonClient.getLock(lockKeyName);
					// Waits up to 5 seconds for the lock. Redisson locks are reentrant, so once
					// this thread holds the lock, each later cycle succeeds again and adds one
					// more hold.
					succLock = rlock.tryLock(5, TimeUnit.SECONDS);
					doLock(succLock);
				}
			}catch(InterruptedException e) {
				LOGGER.error(e.getMessage(), e);
				//恢复线程的中断标记
				Thread.currentThread().interrupt();
				System.exit(-1);
			}catch(RuntimeException e) {
				LOGGER.error(e.getMessage(), e);
			}finally {
				//释放已获取的锁
				if(rlock != null && succLock) {
					// Releases every hold taken by the repeated tryLock calls, so other nodes can
					// take the lock once this loop stops.
					while (rlock.isHeldByCurrentThread()) {
						rlock.unlock();
					}
				}
			}
		}

		/**
		 * 根据最新一次执行的<code>succLock</code>来判断当前节点的角色是MASTER节点还是STANDBY节点
		 * 
		 * @param succLock
		 * @throws InterruptedException
		 */
		private void doLock(boolean succLock) throws InterruptedException {
			tccServerNodeStatus = TccServerNodeStatus.getTccServerNodeStatus();
			if (succLock) {
				tccServerNodeStatus.setStatus(NodeStatus.MASTER);

				synchronized (RedissonElector.class) {
					RedissonElector.class.notifyAll();
				}

				// Example: a node that was STANDBY (2) and now gets the lock notifies the master
				// listeners once; later cycles with currentStatus 1 skip the call.
				if (currentStatus == null || currentStatus == 2) {
					LOGGER.info("已获取/重新获取到tcc-server集群的协调状态，准备装载tcp网络监听......MASTER");
					notifyBeMaster();
				}
			} else {
				tccServerNodeStatus.setStatus(NodeStatus.STANDBY);
				
				synchronized (RedissonElector.class) {
					RedissonElector.class.notifyAll();
				}

				if (currentStatus == null || currentStatus == 1) {
					LOGGER.info("已获取/重新获取到tcc-server集群的协调状态，准备装载tcp网络监听......STANDBY");
					notifyBeStandby();
				}
			}

			currentStatus = tccServerNodeStatus.getStatus() == NodeStatus.MASTER ? 1 : 2;
			synchronized (RedissonElector.class) {
				// Pauses up to 5 seconds before the next attempt; a notifyAll on the same class
				// monitor can end the pause early.
				RedissonElector.class.wait(5000);
			}
		}

	}

}
