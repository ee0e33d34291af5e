/*
 * Holds client-wide static state in two parts. The master channel and confirm state change under
 * the class monitor, and each change calls notifyAll so that threads waiting on
 * NetworkContent.class re-read them. The request registry maps a requestId to a parked thread and
 * its ParkingTarget. parking registers both, runs the ParkingReady callback and parks for up to 60
 * seconds; unpark removes both, stores the response on the target and wakes the thread.
 */
package com.torvevio.platform.tcc.client.network;

import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.joinpoint.notify.Notify;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于存放和当前tcc-client客户端相关的一些内容信息<br/>
 * 
 *
 */
public final class NetworkContent {
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkContent.class);

	private static Map<String, Thread> notifyParkThreadMapping = new ConcurrentHashMap<String, Thread>();
	
	private static Map<String, ParkingTarget> notifyParkTargetMapping = new ConcurrentHashMap<String, ParkingTarget>();
	
	/**
	 * 当前单个用户网络连接的channel主通道
	 */
	private static volatile Channel masterChannel;
	
	/**
	 * Null until the first call to notifyConfirmimg or notifyConfirmed.
	 */
	private static volatile ConfirmState confirmState;
	
	public static enum ConfirmState {
		// 服务器确认请求已经到达，正在重新计票
		CONFIRMIMG,
		// 服务器已经完成了重新计票
		CONFIRMED;
	}
	
	/**
	 * 服务器端发送了确认请求
	 */
	public synchronized static void notifyConfirmimg() {
		// Clearing the master makes getMasterChannelUntilWait block again until the next
		// notifyConfirmed.
		NetworkContent.masterChannel = null;
		NetworkContent.confirmState = ConfirmState.CONFIRMIMG;
		
		NetworkContent.class.notifyAll();
	}
	
	/**
	 * 当服务器端完成重新计票后，通知当前客户端
	 * 
	 * @param masterChannel
	 */
	public synchronized static void notifyConfirmed(Channel masterChannel) {
		NetworkContent.masterChannel = masterChannel;
		NetworkContent.confirmState = ConfirmState.CONFIRMED;
		
		NetworkContent.class.notifyAll();
	}
	
	public synchronized static Channel getMasterChannelUntilWait() {
		try {
			// The loop rechecks after every wakeup, so notifyConfirmimg, or notifyConfirmed with a
			// null channel, leaves the caller waiting. An interrupt instead ends the process with
			// status -1.
			while (masterChannel == null) {
				NetworkContent.class.wait();
			}
		} catch (InterruptedException e) {
			LOGGER.error(e.getMessage(), e);
			Thread.currentThread().interrupt();
			System.exit(-1);
		}
		return masterChannel;
	}

	public static Channel getMasterChannel() {
		return masterChannel;
	}
	
	public static ConfirmState getConfirmState() {
		return confirmState;
	}
	
	/**
	 * 多线程服务器机等机制<br/>
	 * 用于在客户端和服务器端进行数据交互处理过程中，要进行wait和notify的场合进行机制和通知的处理<br/>
	 * 
	 * @param requestId
	 * @param parkingTarget
	 * @param parkingReady
	 */
	public static void parking(String requestId, ParkingTarget parkingTarget, ParkingReady parkingReady) {
		Validate.notNull(requestId, "进行当前线程parking时，必须指定requestId信息");
		Validate.notNull(parkingTarget, "park机制的参考引用对象park Object不能为null");
		Thread currentThread = Thread.currentThread();
		Thread currentParkingThread = notifyParkThreadMapping.get(requestId);
		Validate.isTrue(currentParkingThread == null || (currentParkingThread != null && currentThread != currentParkingThread), "经检查当前指定的requestId[%s]已经映射与其它处于parking状态的线程，不能再进行映射，请检查!!", requestId);
		notifyParkTargetMapping.put(requestId, parkingTarget);
		notifyParkThreadMapping.put(requestId, currentThread);
		// The callback runs after both mappings exist, so an unpark for this requestId triggered
		// from it finds the thread. If that unpark happens before parkNanos, the LockSupport
		// permit makes parkNanos return at once.
		if (parkingReady != null) {
			parkingReady.onReady(parkingTarget);
		}
		long waitingTime = TimeUnit.SECONDS.toNanos(60);
		LockSupport.parkNanos(parkingTarget, waitingTime);
		// The two-argument remove deletes entries only if they still belong to this thread and
		// target. A 60-second timeout therefore leaves no stale mapping, and an unpark that
		// already removed them causes no conflict.
		notifyParkThreadMapping.remove(requestId, currentThread);
		notifyParkTargetMapping.remove(requestId, parkingTarget);
	}
	
	public static ParkingTarget getParkingTarget(String requestId) {
		Thread parkingThread = notifyParkThreadMapping.get(requestId);
		if (parkingThread == null) {
			return null;
		}
		// getBlocker yields the target only while the thread is inside parkNanos; before it parks
		// or after it resumes, this method returns null.
		Object targetObject = LockSupport.getBlocker(parkingThread);
		if (targetObject != null && targetObject instanceof ParkingTarget) {
			return (ParkingTarget) targetObject;
		}
		return null;
	}

	/**
	 * 多线程服务器机等机制<br/>
	 * 用于在客户端和服务器端进行数据交互处理过程中，要unpark的场合进行机制和通知的处理<br/>
	 * 
	 * @param requestId
	 * @param result
	 */
	public static void unpark(String requestId, NetworkResponse result) {
		Validate.notNull(requestId, "进行当前线程unparking时，必须指定requestId信息");
		Thread currentParkingThread = notifyParkThreadMapping.remove(requestId);
		// A missing mapping, for example after the 60-second timeout, makes Validate.notNull throw
		// a NullPointerException.
		Validate.notNull(currentParkingThread, "未找到指定requestId对应的parking状态线程映射信息，请检查!!");
		// 尝试从中获取源对象，如果能获取，在通知前，尝试将返回值准备好
		ParkingTarget targetObject = notifyParkTargetMapping.remove(requestId);
		if (targetObject != null && result != null) {
			// The response is stored before the thread is woken, so the resumed parking caller can
			// read it from its ParkingTarget.
			targetObject.setResponse(result);
		}
		LockSupport.unpark(currentParkingThread);
	}
	
	public static class ParkingTarget {
		private Notify notify;
		private NetworkResponse response;
		
		public ParkingTarget(Notify notify) {
			this.notify = notify;
		}

		public Notify getNotify() {
			return notify;
		}

		public void setNotify(Notify notify) {
			this.notify = notify;
		}

		public NetworkResponse getResponse() {
			return response;
		}

		public void setResponse(NetworkResponse response) {
			this.response = response;
		}
	}
	
	@FunctionalInterface
	public static interface ParkingReady {
		
		/**
		 * parking机制和挂起的线程准备就绪后，回调该方法，进行相关的处理
		 * 
		 * @param target
		 */
		public void onReady(ParkingTarget target);
		
	}
}
