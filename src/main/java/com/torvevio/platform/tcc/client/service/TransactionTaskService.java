package com.torvevio.platform.tcc.client.service;

import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.pojo.TransactionTask;

/**
 * 基于tcc事务的任务请求逻辑控制服务
 */
public interface TransactionTaskService {

	/**
	 * 在service网络请求线程中，向服务端发送任务请求，同步等待阻塞至结果返回后执行后续逻辑。
	 *
	 * @param instanceId
	 * @param method
	 * @param arguments
	 */
	TransactionTask joinTry(String instanceId, String method, Object[] arguments);

	/**
	 * 当任务请求回执到达后，处理相应的返回结果。
	 * 
	 * @param taskRequest
	 */
	void responseJoinTry(NetworkResponse taskRequest);

	/**
	 * 当enjoy线程中，参与事务已经成功执行了其try动作，此时当前线程进入wait状态等待唤醒动作
	 *
	 * @param instanceId
	 * @param method
	 */
	TransactionTask notifiedCommit(String instanceId, String method);

	/**
	 * 通知当前解散try状态下的线程
	 * 
	 * @param instanceId
	 * @param method
	 * @return
	 */
	TransactionTask notifiedCancel(String instanceId, String method);

	/**
	 * 获取指定事务实例中，指定方法执行try动作所在的线程
	 * 
	 * @param instanceId
	 * @param method
	 * @return
	 */
	Thread getTryThread(String instanceId, String method);

	/**
	 * 查询方法是否已经被try过
	 * 
	 * @param instanceId
	 * @param method
	 * @return
	 */
	Boolean isTryDone(String instanceId, String method);

	/**
	 * 方法被try完成后设置为已完成try
	 * 
	 * @param instanceId
	 * @param method
	 */
	void setTryDone(String instanceId, String method);
}
