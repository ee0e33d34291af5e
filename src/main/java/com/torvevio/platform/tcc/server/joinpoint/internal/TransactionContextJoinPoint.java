package com.torvevio.platform.tcc.server.joinpoint.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.joinpoint.annotation.JoinPointerParameter;
import com.torvevio.platform.tcc.common.joinpoint.annotation.RequestMethod;
import com.torvevio.platform.tcc.server.service.TransactionContextService;

/**
 * tcc服务器与客户端网络通信接口出入点
 */
public class TransactionContextJoinPoint {

	private TransactionContextService transactionContextService;

	public TransactionContextJoinPoint(TransactionContextService transactionContextService) {
		this.transactionContextService = transactionContextService;
	}

	public TransactionContextJoinPoint() {

	}

	/**
	 * 重置事务对应的上下文数据
	 * 
	 * @param uuid
	 * @param data
	 */
	@RequestMethod(uriPath = "/server/context/reset")
	public void reset(@JoinPointerParameter(name="uuid") String uuid, JSONObject data) {
		// data is the one argument without a parameter annotation, and it is handed to the service
		// unchanged; set differs only in which service method receives it.
		transactionContextService.reset(uuid, data);
	}
	
	/**
	 * 对与事务对应的上下文数据进行设置内容
	 * 
	 * @param uuid
	 * @param data
	 */
	@RequestMethod(uriPath = "/server/context/set")
	public void set(@JoinPointerParameter(name="uuid") String uuid, JSONObject data) {
		transactionContextService.set(uuid, data);
	}

	@RequestMethod(uriPath = "/server/context/getAll")
	public JSONObject getAll(@JoinPointerParameter(name="uuid") String uuid) {
		return transactionContextService.findAll(uuid);
	}

	@RequestMethod(uriPath = "/server/context/getItem")
	public JSONObject getItem(@JoinPointerParameter(name="uuid") String uuid, @JoinPointerParameter(name="key") String key) {
		return transactionContextService.findItem(uuid, key);
	}

	@RequestMethod(uriPath = "/server/context/getItems")
	public JSONArray getItems(@JoinPointerParameter(name="uuid") String uuid, @JoinPointerParameter(name="key") String key) {
		return transactionContextService.findItems(uuid, key);
	}

	/**
	 * Supplies the service when the object was built with the no-argument constructor.
	 */
	public void setTransactionContextService(TransactionContextService transactionContextService) {
		this.transactionContextService = transactionContextService;
	}

}
