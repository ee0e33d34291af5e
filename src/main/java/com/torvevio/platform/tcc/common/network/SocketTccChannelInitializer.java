/*
 * Configures each accepted SocketChannel's pipeline: inbound bytes are split into lines of at most
 * 2097152 bytes, then into whole JSON objects, then handed to the one AbstractTccInboundHandler
 * given to the constructor, while outgoing strings are encoded as UTF-8.
 */
package com.torvevio.platform.tcc.common.network;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.json.JsonObjectDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

/**
 * 此处定义了所有SocketTccChannel的初始化TCC处理链路，
 * 
 *
 */
public class SocketTccChannelInitializer extends ChannelInitializer<SocketChannel> {

	/**
	 * 用于处理输入请求的InboundHandler,此抽象类需要保持为线程安全，建议使用消息队列模式，将数据进行分发处理
	 */
	private AbstractTccInboundHandler tccInboundHandler;

	public SocketTccChannelInitializer(AbstractTccInboundHandler tccInboundHandler) {
		this.tccInboundHandler = tccInboundHandler;
	}

	/**
	 * The same handler instance is added to every channel's pipeline, so its per-channel state is
	 * kept in channel attributes; a line longer than the limit makes the line decoder fail that
	 * frame.
	 */
	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		// 自动适配行解码器,最大为2M
		ch.pipeline().addLast(new LineBasedFrameDecoder(2097152));
		// JSON对象解码器
		ch.pipeline().addLast(new JsonObjectDecoder());
		// 用于处理输入请求的处理链路对象
		ch.pipeline().addLast(this.tccInboundHandler);
		// 发送结果设立字符串编码器
		ch.pipeline().addLast(new StringEncoder(CharsetUtil.UTF_8));
	}

}
