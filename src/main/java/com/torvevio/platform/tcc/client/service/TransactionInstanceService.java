package com.torvevio.platform.tcc.client.service;

import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.pojo.TransactionInstance;

/**
 * 客户端的tcc事务服务层接口 防止请求重复使用的情况，如果请求重复，那么只能获取到第一次的事务记录
 */
public interface TransactionInstanceService {

	/**
	 * 创建事务实例信息
	 */
	TransactionInstance create();

	/**
	 * 创建指定事务实例信息
	 */
	TransactionInstance create(String uuid);

	/**
	 * 客户端创建时，服务端的回执信息
	 *
	 * @param response
	 */
	void responseCreate(NetworkResponse response);

	/**
	 * 正式通知服务端完成事务提交工作
	 *
	 * @param instanceId
	 * @return
	 */
	TransactionInstance doCommit(String instanceId);

	/**
	 * 客户端提交时，服务端的回执信息
	 *
	 * @param response
	 */
	void responseCommit(NetworkResponse response);

	/**
	 * 正式通知服务端完成事务回滚工作，同时传入回滚所需要的错误信息
	 *
	 * @param instanceId
	 * @param method
	 * @param errorMsg
	 * @return
	 */
	TransactionInstance doCancel(String instanceId, String method, String errorMsg);

	/**
	 * 客户端回滚时，服务端的回执信息
	 *
	 * @param response
	 */
	void responseCancel(NetworkResponse response);

	/**
	 * 创建本地事务实例，仅做本地缓存创建，不进行任何网络，RPC或者本地调用
	 *
	 * @param instance
	 */
	void createLocalTransactionInstance(TransactionInstance instance);

	/**
	 * 根据实例id进行当前本地事务实例的整理操作，回收相关信息，这里也不进行任何网络，RPC或者本地调用
	 *
	 * @param instanceId
	 * @return
	 */
	TransactionInstance removeLocalTransactionInstance(String instanceId);

	/**
	 * 根据实例id从远程服务端得到tcc事务实例信息
	 *
	 * @param instanceId
	 * @return
	 */
	TransactionInstance findByUuid(String instanceId);

	/**
	 * 从远程服务端查找指定tcc事务的回执信息
	 *
	 * @param response
	 */
	void responseFindByUuid(NetworkResponse response);

	/**
	 * 根据实例id从当前本地存储中取回相应的事务实例信息
	 *
	 * @param instanceId
	 * @return
	 */
	TransactionInstance findLocalById(String instanceId);
}
