package com.torvevio.platform.mars.policy.process.cache.end;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;

/**
 * 运行时结束节点的父类
 *
 */
public abstract class RuntimeEndAble extends RuntimeNode {
}
