/*
 * Routes network messages about transaction tasks to a TransactionTaskService. The responseJoinTry
 * handler receives a NetworkResponse posted to its response uri and passes it on, logging and
 * rethrowing any RuntimeException. The notifyCommit and notifyCancel handlers take the named uuid
 * and method parameters and return the service's TransactionTask as the reply. All three handlers
 * share one service, set by the constructor or the setter.
 */
package com.torvevio.platform.tcc.client.joinpoint.internal;

import com.torvevio.platform.tcc.client.service.TransactionTaskService;
import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.joinpoint.annotation.JoinPointerParameter;
import com.torvevio.platform.tcc.common.joinpoint.annotation.JoinPointerUpperData;
import com.torvevio.platform.tcc.common.joinpoint.annotation.RequestMethod;
import com.torvevio.platform.tcc.common.joinpoint.annotation.ResponseMethod;
import com.torvevio.platform.tcc.common.pojo.TransactionTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事务任务格式机制<br/>
 * 
 * @see TransactionTask
 * @see TransactionTaskService
 *
 */
public class TransactionTaskJoinPoint {
	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionTaskJoinPoint.class);
	
	private TransactionTaskService  transactionTaskService;
	
	public TransactionTaskJoinPoint(TransactionTaskService transactionTaskService) {
		this.transactionTaskService = transactionTaskService;
	}
	
	/*====================客户端后台服务调用开始=================*/
	@ResponseMethod(uriPath = "/client/task/responseJoinTry")
	public void responseJoinTry(@JoinPointerUpperData NetworkResponse response) {
		try {
			this.transactionTaskService.responseJoinTry(response);
		} catch (RuntimeException e) {
			// The error is logged here before rethrowing, so the failure is recorded even if the
			// dispatcher handles it silently.
			LOGGER.error(e.getMessage(), e);
			throw e;
		}
	}
	
	/**
	 * Request methods have no try/catch, so exceptions from the service propagate without being
	 * logged here. The returned TransactionTask is the reply content.
	 */
	@RequestMethod(uriPath = "/client/task/notifyCommit")
	public TransactionTask notifiedCommit(
			@JoinPointerParameter(name = "uuid") String uuid, 
			@JoinPointerParameter(name = "method") String method) {
		return this.transactionTaskService.notifiedCommit(uuid, method);
	}
	/**
	 * Mirrors notifyCommit, but sends the same two parameters to notifiedCancel.
	 */
	@RequestMethod(uriPath = "/client/task/notifyCancel")
	public TransactionTask notifiedCancel(
			@JoinPointerParameter(name = "uuid") String uuid, 
			@JoinPointerParameter(name = "method") String method) {
		return this.transactionTaskService.notifiedCancel(uuid, method);
	}
	
	/*====================客户端后台服务调用回调结束=================*/
	
	/*====================注入服务层接口开始====================*/
	public void setTransactionTaskService(TransactionTaskService transactionTaskService) {
		// Replaces the service for all later calls. It is not checked for null, so a null service
		// throws NullPointerException on the next dispatch.
		this.transactionTaskService = transactionTaskService;
	}
	/*====================注入服务层接口结束====================*/
}
