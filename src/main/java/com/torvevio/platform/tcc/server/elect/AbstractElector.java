/*
 * Holds the election listeners that elector subclasses notify; registering ignores a null or empty
 * argument, and the set keeps a repeated listener only once.
 */
package com.torvevio.platform.tcc.server.elect;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

/**
 * Elector抽象实现类
 */
public abstract class AbstractElector implements Elector {

	protected Set<ElectListener> electListeners = new HashSet<ElectListener>();

	/**
	 * 注册监控协调结果监听器
	 * 
	 * @param listeners
	 */
	@Override
	public void registListener(ElectListener... listeners) {
		if (listeners == null || listeners.length == 0) {
			return;
		}
		this.electListeners.addAll(Sets.newHashSet(listeners));
	}
}
