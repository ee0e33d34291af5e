/*
 * Holds the node's elected role in one lazily created shared instance. The instance is built with
 * double-checked locking, so concurrent callers get the same object. The role can be set only from
 * within the elect package.
 */
package com.torvevio.platform.tcc.server.elect;

import java.io.Serializable;

/**
 * 服务器节点状态数据载体
 */
public class TccServerNodeStatus implements Serializable {

	private static final long serialVersionUID = -3624865772224907642L;

	private static TccServerNodeStatus tccServerNodeStatus = null;

	public static TccServerNodeStatus getTccServerNodeStatus() {
		if(tccServerNodeStatus != null) {
			return tccServerNodeStatus;
		}
		synchronized(TccServerNodeStatus.class) {
			if(tccServerNodeStatus != null) {
				return tccServerNodeStatus;
			}
			tccServerNodeStatus = new TccServerNodeStatus();
			return tccServerNodeStatus;
		}
	}

	private NodeStatus status;

	private TccServerNodeStatus() {
		
	}

	public NodeStatus getStatus() {
		return status;
	}

	void setStatus(NodeStatus status) {
		this.status = status;
	}

}
