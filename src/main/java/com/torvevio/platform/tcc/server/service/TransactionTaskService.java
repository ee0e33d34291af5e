package com.torvevio.platform.tcc.server.service;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.pojo.TransactionInstance;
import com.torvevio.platform.tcc.common.pojo.TransactionTask;

import java.util.Set;

/**
 * 事务任务的具体管理方法列表
 */
public interface TransactionTaskService {

	/**
	 * 初始化一个指定的事务任务
	 * 
	 * @param instance
	 *            事务实例对象
	 */
	void initTask(TransactionInstance instance);

	/**
	 * 参与事务管理，这个组件与当前的事务管理某个事务uuid进行捆绑，通过这个捆绑的操作应该可以知道
	 * 以后（第二阶段）所有以这个uuid请求过来的任务，应该执行哪些业务方法
	 * 
	 * @param uuid
	 *            事务唯一id
	 * @param serviceGroup
	 *            服务组信息
	 * @param clientIp
	 *            客户端IP地址
	 * @param clientPort
	 *            客户端端口号
	 * @param method
	 *            客户端方法
	 * @param context
	 *            上下文元数据信息
	 * @return 事务任务定义实例
	 */
	TransactionTask joinTry(String uuid, String serviceGroup, String clientIp, Integer clientPort, String method, JSONObject context);

	/**
	 * 一旦事务管理中的某一个服务，决现提交事务，于是将同一个事务中的所有业务方法，全部执行服务调用的操作
	 * 
	 * @param uuid
	 *            事务唯一id
	 * @param method
	 *            事务发出提交的方法
	 * @return 事务任务定义实例
	 */
	TransactionTask doCommit(String uuid, String method);

	/**
	 * 一旦事务管理中的某一个服务，决现提交事务，于是将同一个事务中的所有业务方法，全部执行服务调用的操作 之后，服务会做出一个response应答，于是本方法会处理客户端的应答操作
	 * 
	 * @param uuid
	 *            事务唯一id
	 * @param method
	 *            事务发出提交的方法
	 * @param uri
	 *            回调地址
	 * @param serviceGroup
	 *            服务组
	 * @param responseBody
	 *            应答结果数据
	 * @return 事务任务定义实例
	 */
	TransactionTask responseCommit(String uuid, String method, String uri, String serviceGroup, NetworkResponse responseBody);

	/**
	 * 一旦事务管理中的，某个服务发现提交事务过程中出现了错误，而且决定取消事务， 那么本方法就会被激活，以取消所有服务器上的事务本次操作行为
	 * 
	 * @param uuid
	 *            事务id
	 * @param method
	 *            事务发出提交的方法
	 * @return 事务实例
	 */
	TransactionTask doCancel(String uuid, String method);

	/**
	 * 一旦事务管理中的，某个服务发现提交事务过程中出现了错误，而且决定取消事务， 那么本方法就会被激活，以取消所有服务器上的事务本次操作行为，在所有服务完成了回滚提交的信息之后，服务会返后一个应答，会被该方法接收处理。
	 * 
	 * @param uuid
	 *            事务id
	 * @param method
	 *            事务发出提交的方法
	 * @param uri
	 *            回调地址
	 * @param serviceGroup
	 *            服务组
	 * @param responseBody
	 *            应答结果数据
	 * @return 事务任务实例
	 */
	TransactionTask responseCancel(String uuid, String method, String uri, String serviceGroup, NetworkResponse responseBody);

	/**
	 * 根据指定的事务id进一步到相关的任务内
	 * 
	 * @param uuid
	 *            事务id
	 * @return 任务实例
	 */
	Set<TransactionTask> findByInstanceId(String uuid);

	/**
	 * 根据指定的服务组信息，返回所有该服务组下的所有的任务
	 * 
	 * @param serviceGroup
	 *            服务组信息
	 * @param method
	 *            业务方法的唯一标识
	 * @return 任务列表
	 */
	Set<TransactionTask> findByServiceGroup(String serviceGroup, String method);

	/**
	 * 返回事务任务中指定的任务内容，这个操作本质是一个List转Map的操作，但是接口可能优化
	 * 
	 * @param uuid
	 *            事务id
	 * @param method
	 *            业务方法的唯一标识
	 * @return 任务实例
	 */
	TransactionTask findByMehtod(String uuid, String method);

	/**
	 * 设置事务实例服务
	 */
	void setTransactionInstanceService(TransactionInstanceService transactionInstanceService);
}
