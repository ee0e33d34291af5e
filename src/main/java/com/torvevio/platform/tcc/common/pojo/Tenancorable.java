/*
 * A single-method contract that tells whether an instance's lease has run out.
 */
package com.torvevio.platform.tcc.common.pojo;

@FunctionalInterface
public interface Tenancorable {

	/**
	 * 判断当前实例是否已经超过租期时间
	 */
	public boolean expire();
}
