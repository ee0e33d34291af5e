package com.torvevio.platform.tcc.server.elect;

/**
 * 节点协调结果监听
 */
public interface ElectListener {

	/**
	 * 当服务器节点被协调为主节点时触发本函数
	 */
	void onBeMaster();

	/**
	 * 当服务器节点被协调为从节点时触发本函数
	 */
	void onBeStandby();

}
