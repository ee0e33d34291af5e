package com.torvevio.platform.tcc.server.elect;

/**
 * 集群中节点选主核心接口
 */
public interface Elector {

	/**
	 * 异步选主
	 */
	void asyncElect();

	/**
	 * 阻塞式获取当前节点的状态
	 * 
	 * @return
	 */
	TccServerNodeStatus awaitGetNodeStatus();

	/**
	 * 注册监控协调结果监听器
	 * 
	 * @param listeners
	 */
	void registListener(ElectListener... listeners);

}
