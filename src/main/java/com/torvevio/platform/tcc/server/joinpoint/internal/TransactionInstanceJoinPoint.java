package com.torvevio.platform.tcc.server.joinpoint.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.joinpoint.annotation.JoinPointerParameter;
import com.torvevio.platform.tcc.common.joinpoint.annotation.JoinPointerUpperData;
import com.torvevio.platform.tcc.common.joinpoint.annotation.RequestMethod;
import com.torvevio.platform.tcc.common.pojo.TransactionInstance;
import com.torvevio.platform.tcc.server.service.TransactionInstanceService;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * tcc服务器与客户端交互的网络接口出入点
 */
public class TransactionInstanceJoinPoint {

	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionInstanceJoinPoint.class);

	private TransactionInstanceService transactionInstanceService;

	public TransactionInstanceJoinPoint(TransactionInstanceService transactionInstanceService) {
		this.transactionInstanceService = transactionInstanceService;
	}

	public TransactionInstanceJoinPoint() {

	}

	/**
	 * 创建一个事务的实例，并返回该实例
	 * 
	 * @param data
	 *            {@link TransactionInstance}中允许序列化传递的内容
	 * @return
	 */
	@RequestMethod(uriPath = "/server/transaction/create")
	public TransactionInstance create(@JoinPointerParameter(name="serviceGroup") String serviceGroup, JSONObject data, @JoinPointerUpperData Channel currentChannel) {
		Validate.notNull(transactionInstanceService, "未设定服务层transactionInstanceService，请检查配置信息");
		
		// The cast requires an InetSocketAddress; getHostAddress gives the IP as text, and the
		// port is boxed to match the service signature.
		InetSocketAddress address = (InetSocketAddress) currentChannel.remoteAddress();
		String clientIp = address.getAddress().getHostAddress();
		Integer clientPort = address.getPort();
		
		// No uuid is passed here, unlike the createById overload, which passes the caller's uuid
		// to the service.
		return transactionInstanceService.create(serviceGroup, clientIp, clientPort, data);
	}

	/**
	 * 使用指定的uuid值创建一个事务的实例
	 * 
	 * @param uuid
	 * @param data
	 * @return
	 */
	@RequestMethod(uriPath = "/server/transaction/createById")
	public TransactionInstance create(@JoinPointerParameter(name="serviceGroup") String serviceGroup, @JoinPointerParameter(name="uuid") String uuid, JSONObject data, @JoinPointerUpperData Channel currentChannel) {
		Validate.notNull(transactionInstanceService, "未设定服务层transactionInstanceService，请检查配置信息");
		
		InetSocketAddress address = (InetSocketAddress) currentChannel.remoteAddress();
		String clientIp = address.getAddress().getHostAddress();
		Integer clientPort = address.getPort();
		
		// Argument order differs from the other create call: uuid comes first, then service group,
		// client IP, port and data.
		return transactionInstanceService.create(uuid, serviceGroup, clientIp, clientPort, data);
	}

	/**
	 * 当客户端调用接口提交成功时，将该事务的状态设置成可提交
	 * 
	 * @param uuid
	 */
	@RequestMethod(uriPath = "/server/transaction/beCommit")
	public TransactionInstance beCommit(@JoinPointerParameter(name="uuid") String uuid) {
		Validate.notNull(transactionInstanceService, "未设定服务层transactionInstanceService，请检查配置信息");
		// Returns the instance as the service leaves it after marking the transaction as ready to
		// commit.
		return transactionInstanceService.beCommit(uuid);
	}

	/**
	 * 当客户端调用接口非正常结束时，将该事务的状态设置成可回滚状态
	 * 
	 * @param uuid
	 * @param method
	 */
	@RequestMethod(uriPath = "/server/transaction/beCancel")
	public TransactionInstance beCancel(@JoinPointerParameter(name="uuid") String uuid,
			@JoinPointerParameter(name="method") String method,
			@JoinPointerParameter(name="errorMsg") String errorMsg,
			@JoinPointerUpperData Channel currentChannel) {
		Validate.notNull(transactionInstanceService, "未设定服务层transactionInstanceService，请检查配置信息");
		// The query value was already URL-decoded once by the join point holder.
		String currentErrorMsg = errorMsg;

		InetSocketAddress address = (InetSocketAddress) currentChannel.remoteAddress();
		String clientIp = address.getAddress().getHostAddress();
		Integer clientPort = address.getPort();

		// The error message is forwarded as received, with no second decoding, along with the
		// method name and the client's address.
		return transactionInstanceService.beCancel(uuid, clientIp, clientPort, method, currentErrorMsg);
	}
	
	@RequestMethod(uriPath = "/server/transaction/findByUuid")
	public TransactionInstance findByUuid(@JoinPointerParameter(name="uuid") String uuid) {
		// Plain lookup by uuid; the instance is returned exactly as the service gives it.
		return transactionInstanceService.findByUuid(uuid);
	}

	/**
	 * Supplies the service when the object was built with the no-argument constructor.
	 */
	public void setTransactionInstanceService(TransactionInstanceService transactionInstanceService) {
		this.transactionInstanceService = transactionInstanceService;
	}

}
