/*
 * Collects an elector, a port, a worker executor and a handler initializer, and checks them in
 * build. build returns a proxy whose start first starts the elector asynchronously and waits for
 * node status, then runs a new SocketTccServer on a single daemon thread. start returns while that
 * thread binds and listens. The proxy reads the builder's fields when start runs, so setters
 * called after build change what a later start uses.
 */
package com.torvevio.platform.tcc.server.network;

import com.torvevio.platform.tcc.server.elect.Elector;

import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;

/**
 * 基于Netty封装的tcc-server的构建器<br/>
 * 
 * 在创建此构建器的时候，需准备一个在创建基于TCP协议的服务器端的时，所需要的参数实例。<br/>
 *         如果有多个配置，可以通过编写多个构建器实现
 */
public class SocketTccServerBuilder {
	/**
	 * 入栈处理控制器的初始化器
	 */
	private SocketTccServer.TccInboundHandlerInitializer tccInboundHandlerInitializer;

	/**
	 * 服务端口号
	 */
	private Integer port;

	/**
	 * 工作组线程池
	 */
	private Executor workGroupExecutor;

	/**
	 * 服务器状态协调器引用
	 */
	private Elector elector;

	/**
	 * 設置tcc服务器端口
	 * 
	 * @param port
	 *            服务器端口
	 * @return 当前构建器
	 */
	public SocketTccServerBuilder setPort(Integer port) {
		this.port = port;
		return this;
	}

	/**
	 * 設置工作组工作线程
	 * 
	 * @param workGroupExecutor
	 *            工作组工作线程
	 * @return 当前构建器
	 */
	public SocketTccServerBuilder setWorkGroupExecutor(Executor workGroupExecutor) {
		this.workGroupExecutor = workGroupExecutor;
		return this;
	}

	/**
	 * 设置tcc入栈处理控制器
	 * 
	 * @param tccInboundHandlerInitializer
	 *            入栈处理控制器的初始化器
	 * @return 当前构建器
	 */
	public SocketTccServerBuilder setHandlerInitializer(SocketTccServer.TccInboundHandlerInitializer tccInboundHandlerInitializer) {
		this.tccInboundHandlerInitializer = tccInboundHandlerInitializer;
		return this;
	}

	/**
	 * 設置elector控制器
	 * 
	 * @param elector
	 *            选举器
	 * @return 当前构建器
	 */
	public SocketTccServerBuilder setElector(Elector elector) {
		this.elector = elector;
		return this;
	}

	/**
	 * 根据传递的参数，构建一个tcp协议的tcc-server对象
	 * 
	 * @return 用于启动服务的代理对象
	 */
	public SocketTccServerProxy build() {
		// All four settings are checked here rather than in the setters, so setters accept
		// anything, including null.
		Validate.notNull(this.elector, "未指定服务的状态协调器elector，请检查!!");
		// Null, 0 and negative ports fail; for example, setPort(0) makes build throw
		// IllegalArgumentException.
		Validate.isTrue(this.port != null && this.port.intValue() > 0, "在构建基于tcp协议的tcc-server时，发现错误的端口设定，请检查!!");
		// Only a ThreadPoolExecutor passes; any other Executor implementation, or null, fails this
		// check.
		Validate.isTrue(this.workGroupExecutor != null && this.workGroupExecutor instanceof ThreadPoolExecutor,
				"在构建基于tcp协议的tcc-server时，发现错误的工作线程池设定（目前只支持ThreadPoolExecutor性质的线程池），请检查!!");
		Validate.notNull(this.tccInboundHandlerInitializer, "在构建基于tcp协议的tcc-server时，发现错误的工作器tccInboundHandlerInitializer配置，请检查!!");

		// Each build returns a new proxy bound to this builder's fields, not a copy of them.
		return new SocketTccServerProxy();
	}

	/**
	 * 用于启动SocketTccServer所需要的代理对象实例
	 */
	public class SocketTccServerProxy {
		/**
		 * 默认的构造函数
		 */
		private SocketTccServerProxy() {
		}

		/**
		 * 基于该代理对象的启动服务的方法
		 */
		public void start() {
			// The election is started first, and start blocks on awaitGetNodeStatus until it
			// returns, so the port is never opened before then.
			elector.asyncElect();
			elector.awaitGetNodeStatus();
			ThreadFactory socketTccServerThreadFactory = new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread currentThread = new Thread(r, "tcp_tcc_server_thread");
					// As a daemon thread, the server thread does not by itself keep the JVM
					// running once all non-daemon threads end.
					currentThread.setDaemon(true);
					return currentThread;
				}
			};
			// With one thread and a SynchronousQueue that holds nothing, this pool can run exactly
			// the single server task submitted below.
			ThreadPoolExecutor socketTccServerExecutor = new ThreadPoolExecutor(1, 1, 1000, TimeUnit.DAYS, new SynchronousQueue<Runnable>(), socketTccServerThreadFactory);
			SocketTccServer socketTccServer = new SocketTccServer();
			socketTccServer.setHandlerInitializer(tccInboundHandlerInitializer);
			socketTccServer.setPort(port);
			socketTccServer.setWorkGroupExecutor(workGroupExecutor);
			// execute returns at once, so bind failures and the server's lifetime play out on the
			// server thread and do not reach the caller of start.
			socketTccServerExecutor.execute(socketTccServer);
		}
	}
}
