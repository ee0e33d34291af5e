package com.torvevio.platform.tcc.server.repository;

import com.torvevio.platform.tcc.common.pojo.TransactionInstance;

import java.util.Set;

/**
 * <p>
 * 描述tcc事务的事务实例持久层
 * </p>
 */
public interface TransactionInstanceRepository {

	/**
	 * 保存事务实例
	 * 
	 * @param transactionInstance
	 */
	void save(TransactionInstance transactionInstance);

	/**
	 * 根据事务实例的id进行查找
	 * 
	 * @param uuid
	 * @return
	 */
	TransactionInstance findById(String uuid);

	/**
	 * 根据时间段进行事务实例的查询
	 * 
	 * @param beginTime
	 * @param endTime
	 * @param page
	 * @param maxCount
	 * @return
	 */
	Set<TransactionInstance> findByCreateTime(String beginTime, String endTime, int page, int maxCount);

	/**
	 * 按照时间段以及状态进行查询
	 * 
	 * @param beginTime
	 * @param endTime
	 * @param type
	 * @param page
	 * @param maxCount
	 * @return
	 */
	Set<TransactionInstance> findByCreateTimeAndState(String beginTime, String endTime, String type, int page, int maxCount);
}
