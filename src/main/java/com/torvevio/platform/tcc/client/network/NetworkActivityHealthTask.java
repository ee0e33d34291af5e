/*
 * Sends a heartbeat to one server over its channel about every ten seconds, until the channel goes
 * inactive or the thread is interrupted. Each round builds a Notify with a fresh UUID, places it
 * in the shared notify queue, copies it into a NetworkRequest and writes it as one JSON line.
 * While NetworkContent reports a confirmed master channel that is not this one, the task waits on
 * NetworkContent's monitor instead of sending.
 */
package com.torvevio.platform.tcc.client.network;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.dto.NetworkRequest;
import com.torvevio.platform.tcc.common.joinpoint.JoinPointerResponse;
import com.torvevio.platform.tcc.common.joinpoint.notify.AbstractNotify;
import com.torvevio.platform.tcc.common.joinpoint.notify.Notify;
import com.torvevio.platform.tcc.common.network.PriorityNotifyBlockingMapQueue;

import io.netty.channel.AbstractChannel;
import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkActivityHealthTask implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkActivityHealthTask.class);

	private static final String ERROR = "和服务器(%s:%d)的连接信号被强制中断!!";

	/**
	 * 当前网络活动检查目标服务器通道
	 */
	private Channel serverChannel;
	/**
	 * 当前服务器网络地址
	 */
	private String ip;
	/**
	 * 当前服务器网络端口地址
	 */
	private Integer port;
	/**
	 * 当前管理的服务器所管辖的服务分组名称
	 */
	private String clientGroup;
	/**
	 * 当前用于存放多等级通知映射的阻塞队列
	 */
	private PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> notifyMappingQueue;
	
	public NetworkActivityHealthTask(PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> notifyMappingQueue, Channel serverChannel, String clientGroup) {
		this.notifyMappingQueue = notifyMappingQueue;
		this.clientGroup = clientGroup;
		if (this.clientGroup == null) {
			this.clientGroup = "";
		}
		this.serverChannel = serverChannel;
		if (this.serverChannel == null) {
			LOGGER.error("传入NetworkActivityHealthTask任务的服务器channel通道不能为null，请检查!!");
			// A null channel stops the whole JVM with status -1 before the channel's address is
			// read.
			System.exit(-1);
		}
		// The remote address must be an InetSocketAddress. Its host string and port are cached
		// here for the request target and for log messages.
		AbstractChannel nioChannel = (AbstractChannel) serverChannel;
		InetSocketAddress address = ((InetSocketAddress) nioChannel.remoteAddress());
		this.ip = address.getHostString();
		this.port = address.getPort();
	}

	@Override
	public void run() {
		long count = 0;
		while (count < Long.MAX_VALUE) {
			if (this.serverChannel.isActive() == false) {
				LOGGER.info(String.format("服务器(%s:%d)已断开和客户端的链接!!", this.ip, this.port));
				return;
			}
			if (Thread.currentThread().isInterrupted()) {
				LOGGER.info(String.format(ERROR, this.ip, this.port));

				return;
			}
			// Only a CONFIRMED state with a different master suspends the task. While the state is
			// null or CONFIRMIMG, every channel keeps sending heartbeats.
			if (NetworkContent.getConfirmState() == NetworkContent.ConfirmState.CONFIRMED
					&& NetworkContent.getMasterChannel() != this.serverChannel) {
				try {
					synchronized (NetworkContent.class) {
						// 非主通道时等待，被唤醒后重新检查状态
						if (NetworkContent.getConfirmState() == NetworkContent.ConfirmState.CONFIRMED
								&& NetworkContent.getMasterChannel() != this.serverChannel) {
							NetworkContent.class.wait();
						}
						// After waking, or without waiting if the state changed in between, the
						// loop restarts so the channel-activity and interrupt checks run again
						// before any send.
						continue;
					}
				} catch (InterruptedException e) {
					LOGGER.info(String.format(ERROR, this.ip, this.port));
					Thread.currentThread().interrupt();
					return;
				}
			} 
			String requestId = UUID.randomUUID().toString();
			Notify notify = new Notify();
			notify.setRequestData(null);
			notify.setRequestId(requestId);
			notify.setRequestTime(LocalDateTime.now());
			// The group goes into the query string. An unset group was replaced by an empty string
			// in the constructor, which gives "/server/health/update?serviceGroup=" with no value.
			String requestUri = StringUtils.join(new String[] { "/server/health/update?serviceGroup=", this.clientGroup});
			notify.setRequestUri(requestUri);
			String responseUri = StringUtils.join(new String[] { "/client/health/update"});
			notify.setResponseUri(responseUri);
			notify.setServiceGroup(this.clientGroup);
			notify.setTargetIp(this.ip);
			notify.setTargetPort(this.port);
			
			this.notifyMappingQueue.offer(notify);
			
			NetworkRequest request = new NetworkRequest();
			request.setData(notify.getRequestData());
			request.setRequestId(notify.getRequestId());
			request.setRequestTime(notify.getRequestTime());
			request.setRequestUri(notify.getRequestUri());
			request.setResponseUri(notify.getResponseUri());
			
			// Each request ends with the platform line separator, so consecutive requests on the
			// channel are separated by line breaks.
			String jsonValue = JSONObject.toJSONString(request) + System.lineSeparator();
			this.serverChannel.writeAndFlush(jsonValue);

			try {
				synchronized (NetworkActivityHealthTask.class) {// 这里使用这个类来做锁
					// The monitor is the class itself and is shared by every task instance, so a
					// notify or notifyAll on NetworkActivityHealthTask.class ends the wait early.
					// Otherwise the next heartbeat follows after 10000 ms.
					NetworkActivityHealthTask.class.wait(10000);
				}
			} catch (InterruptedException e) {
				LOGGER.info(String.format(ERROR, this.ip, this.port));
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
