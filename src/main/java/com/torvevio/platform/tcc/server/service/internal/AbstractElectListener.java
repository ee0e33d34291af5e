/*
 * Blocks callers until the first election result has arrived. Either callback sets a flag and
 * wakes every thread waiting on this object's monitor, and checkElectorNotify waits on that
 * monitor until the flag is set.
 */
package com.torvevio.platform.tcc.server.service.internal;

import com.torvevio.platform.tcc.server.elect.ElectListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 所有选举侦听器的抽象基类
 */
public class AbstractElectListener implements ElectListener {
	/**
	 * 日志工具对象
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractElectListener.class);

	/**
	 * Set to true by the first callback and never reset, so later checks return at once.
	 */
	private volatile boolean acceptElectorNotify = false;

	@Override
	public void onBeMaster() {
		synchronized(this) {
			acceptElectorNotify = true;
			notifyAll();
		}
	}

	@Override
	public void onBeStandby() {
		synchronized(this) {
			acceptElectorNotify = true;
			notifyAll();
		}
	}
	
	/**
	 * 在收到选举结果通知之前，阻塞该线程
	 */
	protected void checkElectorNotify() {
		if(acceptElectorNotify == false) {
			try {
				synchronized(this) {//等待选举信息出来
					// The loop rechecks the flag after each wakeup, so a spurious wakeup keeps
					// waiting.
					while(acceptElectorNotify == false) {
						wait();
					}
				}
			} catch (InterruptedException e) {
				LOGGER.error(e.getMessage(), e);
				Thread.currentThread().interrupt();
				throw new IllegalArgumentException("tcc-server选举过程可能出现问题，线程收到终止信号!!");
			}
		}
	}

}
