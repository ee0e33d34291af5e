/*
 * Opens one Netty TCP connection to a single TCC server and passes the resulting channel to
 * whoever waits for it. call() builds a line-framed UTF-8 string pipeline around an inbound
 * handler from the initializer. It blocks until the connect attempt ends, then, under the lock,
 * records the channel (left null on failure), sets isSync and signals waiters. getChannel() blocks
 * on the same condition, so it returns only after a connect attempt has ended. The server address
 * and the initializer must be set before call() runs.
 */
package com.torvevio.platform.tcc.client.network;

import com.torvevio.platform.tcc.common.network.AbstractTccInboundHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketTccClient implements Callable<Channel> {
	private static final Logger LOGGER = LoggerFactory.getLogger(SocketTccClient.class);

	/**
	 * Asked for a handler each time a channel is initialized, so an implementation returning a new
	 * instance gives each connection its own handler.
	 */
	public abstract static class TccInboundHandlerInitializer {
		public abstract AbstractTccInboundHandler getTccInboundHandler();
	}

	private TccInboundHandlerInitializer tccInboundHandlerInitializer;
	private Integer serverPort;
	private String serverIp;
	private Channel serverChannel;
	/**
	 * Set only at the end of call(), success or not; getChannel() loops on it so a spurious wakeup
	 * does not return early.
	 */
	private volatile boolean isSync = false;
	private ReentrantLock lock= new ReentrantLock();
	private Condition condition = lock.newCondition();
	/**
	 * Package-private, so instances are created inside this package and configured through the
	 * setters.
	 */
	SocketTccClient() {
	}
	@Override
	public Channel call() throws Exception{
		final EventLoopGroup bossGroup = new NioEventLoopGroup();
		Bootstrap bs = new Bootstrap();
		bs.group(bossGroup)//
				.channel(NioSocketChannel.class) //
				.option(ChannelOption.SO_KEEPALIVE, true) //
				.option(ChannelOption.TCP_NODELAY, true) //
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 30000) //
				.handler(new ChannelInitializer<SocketChannel>() {
					protected void initChannel(SocketChannel ch) throws Exception {
						// 2M
						ch.pipeline().addLast(new LineBasedFrameDecoder(2097152));
						ch.pipeline().addLast(new StringDecoder(CharsetUtil.UTF_8));
						// Inbound text passes both decoders before reaching this handler, while
						// strings written outbound are turned into UTF-8 bytes by the encoder
						// added after it.
						ch.pipeline().addLast(tccInboundHandlerInitializer.getTccInboundHandler());
						ch.pipeline().addLast(new StringEncoder(CharsetUtil.UTF_8));
					}
				});
		ChannelFuture cf = null;
		try {
			// sync() blocks until the connect succeeds or fails within the 30000 ms timeout; a
			// failure is rethrown here and leaves cf null.
			cf = bs.connect(serverIp, serverPort).sync();
		} catch (InterruptedException e) {
			LOGGER.error(e.getMessage(), e);
			Thread.currentThread().interrupt();
			System.exit(-1);
		}catch (Exception e) {
			LOGGER.error(e.getMessage(),e);
		}
		lock.lock();
		try{
			if(cf != null && cf.isSuccess()) {
				this.serverChannel = cf.channel();
				// The event loop group serves only this connection, so it is shut down once the
				// channel closes.
				this.serverChannel.closeFuture().addListener(new ChannelFutureListener() {
					@Override
					public void operationComplete(ChannelFuture future) throws Exception {
						bossGroup.shutdownGracefully();
					}
				});
				LOGGER.info("******* 当前TCC客户端连接指定的TCC服务器[" + this.serverIp + " : " + this.serverPort +
						"]成功!!");
			} else {
				LOGGER.error("******* 当前TCC客户端连接指定的TCC服务器[" + this.serverIp + " : " + this.serverPort +
						"]失败，请检查!!");

				// On failure serverChannel stays null, so both call() and getChannel() return
				// null.
				bossGroup.shutdownGracefully();
				Throwable error = null;
				if(cf != null) {
					error = cf.cause();
					LOGGER.error(error.getMessage(), error);
				}
			}
			// Set and signalled on failure too, so waiters in getChannel() are released after
			// every attempt.
			this.isSync = true;
			this.condition.signalAll();
			return this.serverChannel;
		}finally{
			lock.unlock();
		}

	}

	public Channel getChannel(){
		lock.lock();
		try{
			// If call() never runs, this waits indefinitely; an interrupt ends the process.
			while(!this.isSync){
				this.condition.await();
			}
		} catch (InterruptedException e) {
			LOGGER.error(e.getMessage(), e);
			Thread.currentThread().interrupt();
			System.exit(-1);
		} finally{
			lock.unlock();
		}
		return this.serverChannel;
	}

	public void setHandlerInitializer(TccInboundHandlerInitializer tccInboundHandlerInitializer) {
		this.tccInboundHandlerInitializer = tccInboundHandlerInitializer;
	}

	public void setServerPort(Integer serverPort) {
		this.serverPort = serverPort;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

}
