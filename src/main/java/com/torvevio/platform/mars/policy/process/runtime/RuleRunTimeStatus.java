/*
 * Run states of a rule instance; a synchronous caller stays parked while its context is NORMAL.
 */
package com.torvevio.platform.mars.policy.process.runtime;

public enum RuleRunTimeStatus {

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
