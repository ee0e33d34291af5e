/*
 * Routes four kinds of transaction replies (create, commit, cancel and find-by-uuid), each by its
 * own URI path, to the matching method of TransactionInstanceService. Every handler follows the
 * same pattern: it forwards the NetworkResponse, and on a runtime exception it logs the exception
 * with its stack trace and rethrows it so the failure reaches the dispatcher.
 */
package com.torvevio.platform.tcc.client.joinpoint.internal;

import com.torvevio.platform.tcc.client.service.TransactionInstanceService;
import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.joinpoint.annotation.JoinPointerUpperData;
import com.torvevio.platform.tcc.common.joinpoint.annotation.ResponseMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事务实例格式机制<br/>
 * 
 * @see TransactionInstanceService
 *
 */
public class TransactionInstanceJoinPoint {
	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionInstanceJoinPoint.class);
	
	/**
	 * Set only by the constructor; there is no setter, so the service stays fixed for the lifetime
	 * of this object.
	 */
	private TransactionInstanceService  transactionInstanceService;
	
	public TransactionInstanceJoinPoint(TransactionInstanceService transactionInstanceService) {
		this.transactionInstanceService = transactionInstanceService;
	}
	
	/*====================客户端后台服务调用开始=================*/
	@ResponseMethod(uriPath = "/client/transaction/responseCreate")
	public void responseCreate(@JoinPointerUpperData NetworkResponse response) {
		try {
			this.transactionInstanceService.responseCreate(response);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}
	}
	
	/**
	 * The commit, cancel and find-by-uuid handlers differ from the create handler only in the URI
	 * path and the service method they call.
	 */
	@ResponseMethod(uriPath = "/client/transaction/responseCommit")
	public void responseCommit(@JoinPointerUpperData NetworkResponse response) {
		try {
			this.transactionInstanceService.responseCommit(response);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}
	}
	@ResponseMethod(uriPath = "/client/transaction/responseCancel")
	public void responseCancel(@JoinPointerUpperData NetworkResponse response) {
		try {
			this.transactionInstanceService.responseCancel(response);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}
	}
	@ResponseMethod(uriPath = "/client/transaction/responseFindByUuid")
	public void responseFindByUuid(@JoinPointerUpperData NetworkResponse response) {
		try {
			this.transactionInstanceService.responseFindByUuid(response);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}
	}
	
	/*====================客户端后台服务调用结束=================*/
}
