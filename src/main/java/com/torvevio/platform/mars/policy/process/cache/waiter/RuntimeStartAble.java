/*
 * Base for nodes that can begin a run; reloading as a start node stays off unless a subclass
 * overrides it.
 */
package com.torvevio.platform.mars.policy.process.cache.waiter;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;

/**
 * 可作为起始节点的运行时节点父类
 *
 */
public abstract class RuntimeStartAble extends RuntimeNode {

    /**
     * 是否作为起始节点重新加载<br>
     * 默认为false
     */
    public boolean reloadStartNode() {
        return false;
    }
}
