package com.torvevio.platform.tcc.server.repository;

import com.torvevio.platform.tcc.common.pojo.TransactionTask;

import java.util.Set;

/**
 * <p>
 * 描述tcc事务的事务任务持久层
 * </p>
 */
public interface TransactionTaskRepository {

	/**
	 * 将指定的tcc事务的任务集合保存到持久层中
	 * 
	 * @param uuid
	 * @param tasks
	 */
	void save(String uuid, Set<TransactionTask> tasks);

	/**
	 * 根据事务实例编号，从持久层中加载所有的事务任务
	 * 
	 * @param uuid
	 * @return
	 */
	Set<TransactionTask> findByInstanceId(String uuid);
}
