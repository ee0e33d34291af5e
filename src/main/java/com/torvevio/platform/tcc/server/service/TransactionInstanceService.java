package com.torvevio.platform.tcc.server.service;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.pojo.TransactionInstance;

import java.util.Set;

/**
 * 处理事务管理实例的相关数据信息
 */
public interface TransactionInstanceService {

	/**
	 * 在事务管理器里面创建一个全新的事务实例对象，主要用于在第一阶段发起一个新的事务时被调用
	 * 
	 * @param uuid
	 *            事务id
	 * @param serviceGroup
	 *            服务组信息
	 * @param clientIp
	 *            客户端ip
	 * @param clientPort
	 *            端口号
	 * @param contextBody
	 *            事务上下文信息
	 * @return 事务实例
	 */
	TransactionInstance create(String uuid, String serviceGroup, String clientIp, Integer clientPort, JSONObject contextBody);

	/**
	 * 在事务管理器里面创建一个全新的事务实例对象，主要用于在第一阶段发起一个新的事务时被调用
	 * 
	 * @param serviceGroup
	 *            服务组信息
	 * @param clientIp
	 *            客户端ip
	 * @param clientPort
	 *            端口号
	 * @param contextBody
	 *            事务上下文信息
	 * @return 事务实例
	 */
	TransactionInstance create(String serviceGroup, String clientIp, Integer clientPort, JSONObject contextBody);

	/**
	 * 标记指定的事务实例为投票提交状态，操作需要传入被标记的实例id信息
	 * 
	 * @param key
	 *            事务id
	 * @return 事务实例
	 */
	TransactionInstance beCommit(String key);

	/**
	 * 标记指定的事务实例为等待回滚提示状态，操作需要传入被标记的实例id信息
	 * 
	 * @param key
	 *            事务id
	 * @param ip
	 *            服务端ip
	 * @param port
	 *            服务端端口
	 * @param serviceGroup
	 *            服务组信息
	 * @param memo
	 *            回滚原因
	 * @return 事务实例
	 */
	TransactionInstance beCancel(String key, String ip, Integer port, String serviceGroup, String memo);

	/**
	 * 标记指定客户端上，所有未完成且处于提交状态的事务实例，全部为等待回滚提示状态
	 * 
	 * @param clientIp
	 *            服务端ip
	 * @param clientPort
	 *            服务端端口
	 * @param memo
	 *            回滚原因
	 * @return 事务实例
	 */
	Set<TransactionInstance> beCancelByIpAndPort(String clientIp, Integer clientPort, String memo);

	/**
	 * 标记指定的事务实例为已经处理完成状态，操作需要传入被标记的实例id信息
	 * 
	 * @param key
	 *            事务id
	 * @return 事务实例
	 */
	TransactionInstance beDone(String key);

	/**
	 * 标记指定的事务实例为错误处理完成状态，操作需要传入被标记的实例id信息
	 * 
	 * @param key
	 *            事务id
	 * @return 事务实例
	 */
	TransactionInstance beErrorDone(String key);

	/**
	 * 根据指定的事务id，返回对应的事务管理器中的事务定义实例
	 * 
	 * @param key
	 *            事务id
	 * @return 事务实例对象
	 */
	TransactionInstance findByUuid(String key);

	/**
	 * 根据指定的客户端的ip与端口信息，找到所有属于当前客户端的全部状态为提交的事务实例对象
	 * 
	 * @param clientIp
	 *            服务端ip
	 * @param clientPort
	 *            服务端端口
	 * @return 事务实例集合
	 */
	Set<TransactionInstance> findByIpAndPort(String clientIp, Integer clientPort);
}
