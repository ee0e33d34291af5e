/*
 * Receives replies sent to "/client/context/responseFindByInstanceId" and passes each
 * NetworkResponse to TransactionContextService. The service is supplied through the constructor
 * and can be replaced with the setter. It is not checked for null, so a missing service shows up
 * as a NullPointerException at the first reply.
 */
package com.torvevio.platform.tcc.client.joinpoint.internal;

import com.torvevio.platform.tcc.client.service.TransactionContextService;
import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.joinpoint.annotation.JoinPointerUpperData;
import com.torvevio.platform.tcc.common.joinpoint.annotation.ResponseMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事务上下文格式机制<br/>
 * 
 * @see TransactionContextService
 *
 */
public class TransactionContextJoinPoint {
	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionContextJoinPoint.class);
	
	private TransactionContextService  transactionContextService;
	
	public TransactionContextJoinPoint(TransactionContextService transactionContextService) {
		this.transactionContextService = transactionContextService;
	}
	
	/*====================客户端后台服务调用开始=================*/
	@ResponseMethod(uriPath = "/client/context/responseFindByInstanceId")
	public void responseFindByInstanceId(@JoinPointerUpperData NetworkResponse response) {
		try {
			this.transactionContextService.responseFindByInstanceId(response);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
		}
	}
	/*====================客户端后台服务调用结束=================*/
	
	/*====================注入服务层接口开始====================*/
	public void setTransactionContextService(TransactionContextService transactionContextService) {
		this.transactionContextService = transactionContextService;
	}
	/*====================注入服务层接口结束====================*/
}
