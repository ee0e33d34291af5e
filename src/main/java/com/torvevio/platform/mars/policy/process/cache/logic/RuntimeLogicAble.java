package com.torvevio.platform.mars.policy.process.cache.logic;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;

/**
 * 运行时逻辑处理节点（type == 2）的父类，具体类型由处理源类型（sourceType）决定
 */
public abstract class RuntimeLogicAble extends RuntimeNode {
}
