package com.torvevio.platform.tcc.server.repository;

import com.alibaba.fastjson.JSONObject;

/**
 * <p>
 * 描述tcc的事务上下文的增删改方法
 * </p>
 */
public interface TransactionContextRepository {

	/**
	 * 根据指定的tcc事务编号，对事务上下文进行保存处理
	 * 
	 * @param uuid
	 * @param data
	 */
	void save(String uuid, JSONObject data);

	/**
	 * 根据tcc事务编号，移除事务上下文中的实体
	 * 
	 * @param uuid
	 */
	void remove(String uuid);

	/**
	 * 根据指定的tcc事务编号，向事务上下文添加指定的信息，其中data为Map类型的JsonObject结构
	 * 添加的方式为，当data中的key不存在时，直接添加；当data中的key存在时，覆盖之前存在的value
	 * 
	 * @param uuid
	 * @param data
	 */
	void update(String uuid, JSONObject data);

	/**
	 * 根据指定的事务编号，从持久层中进行查询和加载，返回其对应的上下文实体
	 * 
	 * @param uuid
	 * @return
	 */
	JSONObject findById(String uuid);
}
