/*
 * Runs a Netty TCP server on the calling thread until its server channel closes. run binds on all
 * interfaces at the configured port, with 4 acceptor threads and 40 worker event loops backed by
 * the supplied executor. Each accepted connection gets a pipeline that splits input into lines,
 * cuts JSON objects out of them, passes those objects to an inbound handler from the initializer,
 * and encodes outgoing strings as UTF-8. Handler initializer, port and executor must all be set
 * before run.
 */
package com.torvevio.platform.tcc.server.network;

import com.torvevio.platform.tcc.common.network.AbstractTccInboundHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.json.JsonObjectDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于Netty封装的tcp-tcc-server
 * 
 */
public class SocketTccServer implements Runnable {
	/**
	 * 日志工具类引用
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SocketTccServer.class);

	/**
	 * 入栈处理控制器的初始化器
	 */
	private TccInboundHandlerInitializer tccInboundHandlerInitializer;

	/**
	 * 服务端口号
	 */
	private Integer port;

	/**
	 * 线程池引用
	 */
	private Executor workGroupExecutor;

	/**
	 * 默认构造函数
	 */
	SocketTccServer() {
	}

	@Override
	public void run() {
		EventLoopGroup bossGroup = new NioEventLoopGroup(4);
		// The worker event loops run on threads supplied by workGroupExecutor instead of threads
		// Netty creates itself.
		EventLoopGroup workGroup = new NioEventLoopGroup(40, workGroupExecutor);
		try {
			ServerBootstrap serverBoot = new ServerBootstrap();
			serverBoot.group(bossGroup, workGroup)
					.channel(NioServerSocketChannel.class)
					.option(ChannelOption.SO_BACKLOG, 128)
					.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 30000)
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel ch) throws Exception {
							// One line may be at most 2 MiB (2 × 1024 × 1024 = 2,097,152 bytes),
							// and the decoder rejects longer lines.
							ch.pipeline().addLast(new LineBasedFrameDecoder(1024 * 1024 * 2));
							ch.pipeline().addLast(new JsonObjectDecoder());
							// The initializer is asked once per accepted connection, so whether
							// connections share one handler instance depends on what it returns.
							ch.pipeline().addLast(tccInboundHandlerInitializer.getTccInboundHandler());
							// Outgoing String messages are encoded to UTF-8 bytes here.
							ch.pipeline().addLast(new StringEncoder(CharsetUtil.UTF_8));
						}
					})
					.option(ChannelOption.SO_BACKLOG, 128);
			// sync blocks until the bind finishes and rethrows a bind failure, for example a port
			// already in use.
			ChannelFuture future = serverBoot.bind("0.0.0.0", port)
					.sync();
			LOGGER.info(String.format("========tcp tcc-server端口监听建立：%d", port));
			// The thread stays here for the server's lifetime and continues only after the
			// listening channel closes.
			future.channel()
					.closeFuture()
					.sync();
		} catch (InterruptedException e) {
			// Interruption while binding or waiting ends the whole process with status -1 after
			// the interrupt flag is restored.
			LOGGER.error(e.getMessage(), e);
			Thread.currentThread()
					.interrupt();
			System.exit(-1);
		} finally {
			// On a normal close, or on an exception other than interruption, both event loop
			// groups are released.
			workGroup.shutdownGracefully();
			bossGroup.shutdownGracefully();
		}
	}

	/**
	 * 设置tcc入栈处理控制器
	 * 
	 * @param tccInboundHandlerInitializer
	 *            入栈处理控制器的初始化器
	 */
	public void setHandlerInitializer(TccInboundHandlerInitializer tccInboundHandlerInitializer) {
		this.tccInboundHandlerInitializer = tccInboundHandlerInitializer;
	}

	/**
	 * 設置tcc服务器端口
	 * 
	 * @param port
	 *            服务器端口
	 */
	public void setPort(Integer port) {
		this.port = port;
	}

	/**
	 * 設置工作组工作线程
	 * 
	 * @param workGroupExecutor
	 *            工作组工作线程
	 */
	public void setWorkGroupExecutor(Executor workGroupExecutor) {
		this.workGroupExecutor = workGroupExecutor;
	}

	/**
	 * 用于入栈控制器初始化的抽象类
	 */
	public static abstract class TccInboundHandlerInitializer {
		/**
		 * 获取tcp入栈控制器实例引用
		 * 
		 * @return tcp入栈控制器
		 */
		public abstract AbstractTccInboundHandler getTccInboundHandler();
	}
}
