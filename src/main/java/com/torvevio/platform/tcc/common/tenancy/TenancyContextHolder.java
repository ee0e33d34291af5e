/*
 * A process-wide singleton that owns one ReentrantLock and the lease queue built around that lock.
 * Producers add records through appendTenancyQueue, records reposition themselves through refresh,
 * and the consumer reads the queue through the package-private accessor. Code that changes
 * ordering wraps its work in lock and unlock.
 */
package com.torvevio.platform.tcc.common.tenancy;

import com.torvevio.platform.tcc.common.pojo.ClientActivityHealth;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.Validate;

/**
 * 租约上下文持有类
 */
public final class TenancyContextHolder {

	/**
	 * 租期管理器唯一实例
	 */
	private static final TenancyContextHolder tenancyContextHolder = new TenancyContextHolder();

	/**
	 * 锁对象，整个租约管理期间，只允许一个线程进行活动
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * 客户端健康信息管理队列，此队列内部是一个按时间排序的堆结构，距离过期时间最近的客户端处于堆顶，并且
	 * 支持高效的出队和入队操作
	 */
	private TenancyPriorityBlockingQueue<ClientActivityHealth> queue = new TenancyPriorityBlockingQueue<>(lock);

	/**
	 * 获得一个租约管理器实例
	 */
	public static TenancyContextHolder getTenancyContextHolder() {
		// The instance is created eagerly when the class loads, so every caller shares the same
		// lock and queue.
		return tenancyContextHolder;
	}

	private TenancyContextHolder() {
	}

	/**
	 * 获取客户端健康信息队列
	 */
	BlockingQueue<ClientActivityHealth> getClientHeathInfoQueue() {
		return queue;
	}

	/**
	 * 用于将客户端健康信息放入队列中
	 */
	public void appendTenancyQueue(ClientActivityHealth clientInfo) {
		Validate.notNull(clientInfo, "设定客户端租约信息时，客户端信息不能为null");
		long ctime = System.currentTimeMillis();
		long serverExpiredTime = clientInfo.getServerExpiredTime();
		// Null input throws NullPointerException. An expiry not strictly after now is rejected:
		// with now = 10000, an expiry of 10000 fails.
		Validate.isTrue(ctime < serverExpiredTime, "为客户端设定的下一次租约到期的时间，不能小于当前服务器时间，请检查");

		// A false result from offer is treated as an error and never silently dropped.
		if (!queue.offer(clientInfo)) {
			throw new IllegalArgumentException("未知场景下的错误返回值");
		}
	}

	/**
	 * 上锁，用于保证健康信息队列的安全性
	 */
	public void lock() {
		// Each lock call must be paired with unlock in a finally block, as ClientAdjustInfo does.
		// The lock is reentrant, so nested calls from one thread are allowed.
		lock.lock();
	}

	
	 /**
	 * 用于重置整个队列的顺序 
	 */
	 public void refresh() {
		 queue.refresh();
	 }

	/**
	 * 用于将某一特定的对象在队列中的顺序进行调整
	 */
	public void refresh(Adjustable adjustable) {
		queue.refresh(adjustable);
	}

	/**
	 * 解锁，用于保证健康信息队列的安全性
	 */
	public void unlock() {
		lock.unlock();
	}
}
