package com.torvevio.platform.tcc.server.elect;

/**
 * 服务器节点状态枚举
 */
public enum NodeStatus {
	//master节点
	MASTER, 
	//standby节点
	STANDBY
}
