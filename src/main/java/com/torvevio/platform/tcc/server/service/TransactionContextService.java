package com.torvevio.platform.tcc.server.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 事务上下文对象操作接口
 */
public interface TransactionContextService {

	/**
	 * 根据对应的UUID，初始化一个事务对象容器，该方法应该在第一阶段发布事务的操作中被调用
	 * 
	 * @param uuid
	 *            事务唯一id
	 */
	void newSet(String uuid);

	/**
	 * 根据对应的UUID，重置（重新产生）一个事务对象容器，该方法应该在（第二阶段）客户端上报的
	 * 入参信息（决定是否提交）中，处理客户端上送的数据信息
	 * 
	 * @param uuid
	 *            事务id
	 * @param data
	 *            数据信息
	 */
	void reset(String uuid, JSONObject data);

	/**
	 * 将指定的JSON信息数据集合直接放入到内存中去，该方法本质上与reset方法是等效的， 只不过该方法专属于用来操作服务端内存中，相关事务块的上下文对象内容而已
	 * 
	 * @param uuid
	 *            事务id
	 * @param data
	 *            数据信息
	 */
	void set(String uuid, JSONObject data);

	/**
	 * 根据指定的uuid，从内存中删除事务对象容器中的相关内容
	 * 
	 * @param uuid
	 *            事务id
	 */
	void remove(String uuid);

	/**
	 * 根据指定的uuid，找到指定的内容
	 * 
	 * @param uuid
	 *            事务id
	 * @return 事务上下文对象
	 */
	JSONObject findAll(String uuid);

	/**
	 * 根据指定的uuid与事务上下文的key找数据
	 * 
	 * @param uuid
	 *            事务id
	 * @param itemKey
	 *            上下文对象key
	 * @return 事务上下文对象
	 */
	JSONObject findItem(String uuid, String itemKey);

	/**
	 * 根据指定的uuid与事务上下文的key找数据，因为该事务上下文可能存在多件
	 * 
	 * @param uuid
	 *            事务id
	 * @param itemKey
	 *            上下文对象key
	 * @return 事务上下文对象
	 */
	JSONArray findItems(String uuid, String itemKey);
}
