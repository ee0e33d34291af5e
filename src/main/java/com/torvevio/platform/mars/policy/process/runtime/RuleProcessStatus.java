/*
 * Three states of a rule process: normal, failed with an exception, and done.
 */
package com.torvevio.platform.mars.policy.process.runtime;

public enum RuleProcessStatus {

	/**
	 * 正常
	 */
	NORMAL,
	/**
	 * 执行异常
	 */
	EXCEPTION,

	/**
	 * 已经执行完毕
	 */
	DONE
}
