/*
 * Netty inbound handler base that turns each read into a JSON object and passes it to a subclass
 * as either a request or a response. A read arrives as a String or ByteBuf and is decoded as UTF-8
 * text; text that fails to parse is appended to the per-channel "content" attribute rather than
 * dropped. When Netty signals the end of a read batch, channelReadComplete parses the joined text
 * once, clears the attribute and dispatches it, or queues an E500 response through
 * ResponseConsumerQueue when it still fails. Messages carrying a responseId go to handleRespones,
 * all others to handleRequest.
 */
package com.torvevio.platform.tcc.common.network;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.dto.ResponseCode;
import com.torvevio.platform.tcc.common.joinpoint.JoinPointerResponse;
import com.torvevio.platform.tcc.common.joinpoint.ResponseConsumerQueue;
import com.torvevio.platform.tcc.common.joinpoint.ResponseToolkit;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.AttributeKey;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * socket客户端信息处理的抽象类
 * 
 *
 */
public abstract class AbstractTccInboundHandler extends ChannelInboundHandlerAdapter {

	/**
	 * 日志输出器
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractTccInboundHandler.class);

	/**
	 * 不完整消息集合
	 */
	private static AttributeKey<String> content = AttributeKey.valueOf("content");

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		LOGGER.error(cause.getMessage(), cause);
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		String lineContext = null;
		Channel clientChannel = ctx.channel();
		if (msg instanceof String) {
			lineContext = msg.toString();
		} else if (msg instanceof ByteBuf) {
			ByteBuf contextBuffer = (ByteBuf) msg;
			int len = contextBuffer.readableBytes();
			byte[] contextBytes = new byte[len];
			contextBuffer.readBytes(contextBytes, 0, len);
			// The bytes are copied out and the buffer released here, because this handler consumes
			// the message and does not pass it further down the pipeline.
			contextBuffer.release();
			lineContext = new String(contextBytes, "UTF-8");
		} else {
			// Netty routes this exception to exceptionCaught, which only logs it.
			throw new IllegalArgumentException("不支持的信息格式!!");
		}

		JSONObject lineJson = null;
		boolean jsonSuccess = false;
		try {
			lineJson = JSONObject.parseObject(lineContext);
			jsonSuccess = true;
		} catch (RuntimeException e) {
			String existContent = ctx.channel().attr(content).get();
			if (existContent == null) {
				existContent = "";
			}
			existContent += lineContext;
			ctx.channel().attr(content).set(existContent);
		}

		if (jsonSuccess) {
			ansysJson(lineJson, clientChannel);
		}

	}

	/**
	 * Dispatches on responseId: a null value, including a missing key, means the message is a
	 * request.
	 */
	private void ansysJson(JSONObject lineJson, Channel clientChannel) {
		Object responseIdObject = lineJson.get("responseId");
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("node accept json msg : {}", lineJson);
		}
		if (responseIdObject == null) {// 请求消息的请求
			handleRequest(lineJson, clientChannel);
		} else {// 收到请求本身的响应
			handleRespones(lineJson, clientChannel);
		}
	}

	/**
	 * 处理请求
	 * 
	 * @param requestJson
	 *            请求的json串
	 * @param clientChannel
	 *            当请求调入本TCC的时候，将请求的通道信息存储起来，以便在本次请求结束后返回通道信息，已经当前的调用次数。
	 */
	protected abstract void handleRequest(JSONObject requestJson, Channel clientChannel);

	/**
	 * 处理响应
	 * 
	 * @param responseJson
	 *            响应的json串
	 * @param clientChannel
	 *            当请求调入本TCC的时候，将请求的通道信息存储起来，以便在本次请求结束后返回通道信息，已经当前的调用次数。
	 */
	protected abstract void handleRespones(JSONObject responseJson, Channel clientChannel);

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		String existContent = ctx.channel().attr(content).get();
		// The attribute is cleared in finally, so it is reset even when the batch left nothing to
		// parse, and every batch starts with empty content.
		try {
			if (StringUtils.isBlank(existContent)) {
				return;
			}
		} finally {
			ctx.channel().attr(content).set(null);
		}

		Channel clientChannel = ctx.channel();

		JSONObject existContentJson = null;
		try {
			existContentJson = JSONObject.parseObject(existContent);
		} catch (RuntimeException e) {
			// Text still unparseable after joining is not dispatched; an E500 response built from
			// the exception for this channel is queued instead.
			JoinPointerResponse result = ResponseToolkit.buildResponseForException(null, e, ResponseCode.E500, clientChannel);
			ResponseConsumerQueue.append(result);
			return;
		}
		ansysJson(existContentJson, clientChannel);
	}

}
