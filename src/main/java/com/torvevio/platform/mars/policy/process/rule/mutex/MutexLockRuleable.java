package com.torvevio.platform.mars.policy.process.rule.mutex;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;
import com.torvevio.platform.mars.policy.process.rule.Ruleable;

/**
 * 互斥节点，用于对指定的逻辑识别进行互斥操作。
 */
public interface MutexLockRuleable<T extends RuntimeNode> extends Ruleable<T> {
	/**
	 * 得到当前互斥锁的描述
	 * 
	 * @return 互斥锁的描述
	 */
	public String description();
}
