/*
 * Runs as a loop that blocks on the shared tenancy queue and hands each record it takes to the
 * registered observers through Observable.
 */
package com.torvevio.platform.tcc.common.tenancy;

import com.torvevio.platform.tcc.common.pojo.ClientActivityHealth;

import java.util.Observable;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 租期消费者，以Observable的形式将到期的ClientActivityHealth告知所有观察者
 */
public class TenancyConsumer extends Observable implements Runnable {

	/**
	 * 日志记录器
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(TenancyConsumer.class);

	public TenancyConsumer() {

	}

	@Override
	public void run() {
		TenancyContextHolder holder = TenancyContextHolder.getTenancyContextHolder();
		BlockingQueue<ClientActivityHealth> clientTenancoryQueue = holder.getClientHeathInfoQueue();
		ClientActivityHealth clientTenancoryInfo = null;

		long count = 0;
		while (true) {
			// The counter stops the loop only at Long.MAX_VALUE, so in practice the loop ends on
			// interruption.
			count = count + 1;

			// 循环次数达到Long的最大值时退出线程
			if (count == Long.MAX_VALUE) {
				break;
			}

			try {
				clientTenancoryInfo = clientTenancoryQueue.take();
			} catch (InterruptedException e) {
				LOGGER.error(e.getMessage(), e);
				// Restores the interrupt flag so the owning thread or executor can still see it,
				// then leaves the loop.
				Thread.currentThread().interrupt();
				break;
			}

			// Without setChanged, notifyObservers does nothing. Observers run on this consumer
			// thread, one record at a time.
			setChanged();
			notifyObservers(clientTenancoryInfo);
		}
	}
}
