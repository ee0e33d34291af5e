package com.torvevio.platform.tcc.server.joinpoint.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.joinpoint.annotation.JoinPointerParameter;
import com.torvevio.platform.tcc.common.joinpoint.annotation.JoinPointerUpperData;
import com.torvevio.platform.tcc.common.joinpoint.annotation.RequestMethod;
import com.torvevio.platform.tcc.common.joinpoint.annotation.ResponseMethod;
import com.torvevio.platform.tcc.common.pojo.TransactionTask;
import com.torvevio.platform.tcc.server.service.TransactionTaskService;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.util.Set;

import org.apache.commons.lang3.Validate;

/**
 * tcc服务器与客户端交互的网络接口出入点
 */
public class TransactionTaskJoinPoint {

	private TransactionTaskService transactionTaskService;

	public TransactionTaskJoinPoint(TransactionTaskService transactionTaskService) {
		this.transactionTaskService = transactionTaskService;
	}

	public TransactionTaskJoinPoint() {
		
	}

	/**
	 * 执行事务任务的接口调用，将本次调用的信息保存下来
	 * 
	 * @param uuid
	 * @param method
	 * @param data
	 */
	@RequestMethod(uriPath = "/server/task/joinTry")
	public TransactionTask joinTry(@JoinPointerParameter(name="uuid") String uuid,
			@JoinPointerParameter(name="serviceGroup") String serviceGroup,
			@JoinPointerParameter(name="method") String method, 
			JSONObject data, 
			@JoinPointerUpperData Channel currentChannel) {
		Validate.notNull(transactionTaskService, "未设定服务层transactionTaskService，请检查配置信息");
		
		// The cast requires an InetSocketAddress; the address tells the service which client made
		// the try call.
		InetSocketAddress address = (InetSocketAddress) currentChannel.remoteAddress();
		String clientIp = address.getAddress().getHostAddress();
		Integer clientPort = address.getPort();
		
		// Parameters are reordered for the service: uuid, service group, IP, port, method, data.
		return transactionTaskService.joinTry(uuid, serviceGroup, clientIp, clientPort, method, data);
	}

	/**
	 * 接收客户端执行事务任务提交接口的响应结果
	 * 
	 * @param commitMethod
	 * @param response
	 */
	@ResponseMethod(uriPath = "/server/task/responseCommit")
	public void responseCommit(@JoinPointerParameter(name="uuid") String uuid,
			@JoinPointerParameter(name="serviceGroup") String serviceGroup,
			@JoinPointerParameter(name="method") String method, 
			@JoinPointerParameter(name="commitMethod") String commitMethod, 
			@JoinPointerUpperData NetworkResponse response) {
		Validate.notNull(transactionTaskService, "未设定服务层transactionTaskService，请检查配置信息");
		// The NetworkResponse arrives as upper data of a response message, not as a request
		// parameter, and is passed on with the method and commitMethod names.
		transactionTaskService.responseCommit(uuid, serviceGroup, method, commitMethod, response);
	}

	/**
	 * 接收客户端执行事务任务取消接口的响应结果
	 * 
	 * @param cancelMethod
	 * @param response
	 */
	@ResponseMethod(uriPath = "/server/task/responseCancel")
	public void responseCancel(@JoinPointerParameter(name="uuid") String uuid,
			@JoinPointerParameter(name="serviceGroup") String serviceGroup,
			@JoinPointerParameter(name="method") String method, 
			@JoinPointerParameter(name="cancelMethod") String cancelMethod, 
			@JoinPointerUpperData NetworkResponse response) {
		Validate.notNull(transactionTaskService, "未设定服务层transactionTaskService，请检查配置信息");
		// Mirrors responseCommit, with cancelMethod naming the cancel call whose result arrived.
		transactionTaskService.responseCancel(uuid, serviceGroup, method, cancelMethod, response);
	}
	
	/**
	 * 根据事务ID查找事务任务
	 * 
	 * @param uuid
	 * @return
	 */
	@RequestMethod(uriPath = "/server/task/findByInstanceId")
	public Set<TransactionTask> findByInstanceId(@JoinPointerParameter(name="uuid") String uuid) {
		Validate.notNull(transactionTaskService, "未设定服务层transactionTaskService，请检查配置信息");
		// Tasks come back as a Set, so the service decides which ones are distinct, and no order
		// is implied.
		return transactionTaskService.findByInstanceId(uuid);
	}

	/**
	 * Supplies the service when the object was built with the no-argument constructor.
	 */
	public void setTransactionTaskService(TransactionTaskService transactionTaskService) {
		this.transactionTaskService = transactionTaskService;
	}

}
