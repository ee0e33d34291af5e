/*
 * Validates the addresses of a set of TCC servers and starts a client that connects to all of them
 * and then watches each connection. build() checks the configuration and returns an inner proxy
 * that reads the builder's fields when it runs, not when it is built. run() connects to every
 * server in parallel and waits for each channel. It then starts one NetworkActivityHealthTask per
 * channel, sharing the notify queue and client group, and waits for all of them. When every task
 * has ended, or a connect is interrupted or throws, the process exits.
 */
package com.torvevio.platform.tcc.client.network;

import com.torvevio.platform.tcc.common.joinpoint.JoinPointerResponse;
import com.torvevio.platform.tcc.common.joinpoint.notify.AbstractNotify;
import com.torvevio.platform.tcc.common.network.PriorityNotifyBlockingMapQueue;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketTccClientBuilder {
	private static final Logger LOGGER = LoggerFactory.getLogger(SocketTccClientBuilder.class);

	private SocketTccClient.TccInboundHandlerInitializer tccInboundHandlerInitializer;
	/**
	 * Parallel with serverIps: the port at index i belongs to the IP at index i.
	 */
	private Integer[] serverPorts;
	private String[] serverIps;
	private String clientGroup;

	private PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> notifyMappingQueue;

	public SocketTccClientBuilder setPorts(Integer[] serverPorts) {
		this.serverPorts = serverPorts;
		return this;
	}

	public SocketTccClientBuilder setServerIp(String[] serverIps) {
		this.serverIps = serverIps;
		return this;
	}

	public SocketTccClientBuilder setNotifyMappingQueue(
			PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> notifyMappingQueue) {
		this.notifyMappingQueue = notifyMappingQueue;
		return this;
	}

	public SocketTccClientBuilder setHandlerInitializer(SocketTccClient.TccInboundHandlerInitializer tccInboundHandlerInitializer) {
		this.tccInboundHandlerInitializer = tccInboundHandlerInitializer;
		return this;
	}

	public SocketTccClientBuilder setClientGroup(String clientGroup) {
		this.clientGroup = clientGroup;
		// A null group is stored as an empty string, so the health tasks never receive null.
		if (this.clientGroup == null) {
			this.clientGroup = "";
		}
		return this;
	}

	public SocketTccClientProxy build() {
		Validate.notNull(this.notifyMappingQueue,
				"在构建基于tcp协议的tcc-server时，发现错误的通知响应队列配置，请检查!!");
		Validate.notNull(this.tccInboundHandlerInitializer,
				"在构建基于tcp协议的tcc-server时，发现错误的工作器tccInboundHandlerInitializer配置，请检查!!");
		Validate.notNull(this.serverPorts,"在构建基于tcp协议的tcc-server连接时，端口设定信息必须配置，请检查!!");
		Validate.notNull(this.serverIps,"在构建基于tcp协议的tcc-server连接时，IP设定信息必须配置，请检查!!");
		// Lengths must match because start() pairs ports and IPs by index.
		Validate.isTrue(this.serverPorts.length == this.serverIps.length,"在构建基于tcp协议的tcc-server连接时，port组合ip组的元素个数必须对应");
		for(int index = 0;index < this.serverIps.length;index++){
			// Example: ports {8080, null} fail here at index 1 before any connection is tried;
			// notBlank below also rejects a null IP.
			Validate.isTrue(this.serverPorts[index] != null && this.serverPorts[index] > 0,"在构建基于tcp协议的tcc-server连接时，发现错误的端口设定，请检查!!");
			Validate.notBlank(this.serverIps[index],"在构建基于tcp协议的tcc-server连接时，发现错误的服务器ip信息，请检查!!");
		}
		return new SocketTccClientProxy();
	}

	/**
	 * Non-static inner class, so it reads the ports, IPs, queue and group from its builder at
	 * start time; changing the builder after build() changes what run() uses.
	 */
	public class SocketTccClientProxy implements Runnable {

		private SocketTccClientProxy() {
		}

		@Override
		public void run() {
			this.start();
		}

		private void start() {
			ThreadFactory socketTccServerThreadFactory = new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread currentThread = new Thread(r, "tcp_tcc_client_thread");
					// Daemon threads alone do not keep the JVM alive; every thread gets the same
					// name.
					currentThread.setDaemon(true);
					return currentThread;
				}
			};
			// one thread per connection plus one per health task
			int count = serverPorts.length * 2;
			SynchronousQueue queue = new SynchronousQueue<>();
			// A SynchronousQueue holds no tasks and core equals maximum, so each task gets its own
			// thread. With 3 servers, 3 connect tasks plus 3 health tasks need 6 threads, exactly
			// count, so no submit is rejected.
			ThreadPoolExecutor socketTccClientExecutor = new ThreadPoolExecutor(count, count, 1000, TimeUnit.DAYS, queue, socketTccServerThreadFactory );

			List<Future<Channel>> channelFutures = new ArrayList<>();
			for(int index = 0;index < serverIps.length;index ++){
				SocketTccClient socketTccServer = new SocketTccClient();
				socketTccServer.setHandlerInitializer(tccInboundHandlerInitializer);
				socketTccServer.setServerPort(serverPorts[index]);
				socketTccServer.setServerIp(serverIps[index]);
				Future<Channel> future  = socketTccClientExecutor.submit(socketTccServer);
				channelFutures.add(future);
			}

			List<Channel> serverChannels = new ArrayList<>();
			for(Future<Channel> futureItem : channelFutures){
				try {
					// Blocks until that server's connect attempt ends; channels are collected in
					// serverIps order.
					Channel channel = futureItem.get();
					serverChannels.add(channel);
				} catch (InterruptedException | ExecutionException e) {
					LOGGER.error("连接特定的tcc服务节点发生错误，最可能出现这个错误的原因是至少一个tcc服务节点的网络没有连接成功");
					LOGGER.error(e.getMessage(),e);
					Thread.currentThread().interrupt();
					System.exit(-1);
				}
			}

			// Health tasks start only after every connect attempt has returned.
			List<Future<?>> networkActivityHealthTaskResult = new ArrayList<>();
			for(Channel channel : serverChannels){
				NetworkActivityHealthTask networkActivityHealthTask = new NetworkActivityHealthTask(notifyMappingQueue, channel, clientGroup);
				Future<?> future = socketTccClientExecutor.submit(networkActivityHealthTask);
				networkActivityHealthTaskResult.add(future);
			}

			for(Future<?> future : networkActivityHealthTaskResult){
				try {
					// An interrupt restores the flag, so any later get() on an unfinished task
					// throws at once and the loop falls through to the exit.
					future.get();
				} catch (InterruptedException e) {
					LOGGER.error(e.getMessage(),e);
					Thread.currentThread().interrupt();
				} catch (ExecutionException e) {
					LOGGER.error(e.getMessage(),e);
				}
			}
			// Reached only after every health task has returned or failed; the process then ends
			// with status -1.
			LOGGER.error("所有tcc master节点均已失败，系统将停止工作，请检查集群中tcc节点情况，请重启本业务系统");
			System.exit(-1);
		}
	}
}
