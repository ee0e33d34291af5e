/*
 * Lists the states of one distributed transaction task: try, commit or cancel still pending, then
 * finished with success or error.
 */
package com.torvevio.platform.tcc.common.pojo;

public enum TransactionTaskStatus {

	/**
	 * 系统刚刚感应到某个事务内容需要执行Try方法，并且尚未执行
	 */
	TRY_PROCESS,
	/**
	 * 系统刚刚感应到某个事务内容需要执行Commit方法，并且尚未执行
	 */
	COMMIT_PROCESS,
	/**
	 * 系统刚刚感应到某个事务内容需要执行CANCEL方法，并且尚未执行
	 */
	CANCEL_PROCESS,
	/**
	 * 某一分布式事务任务已经执行完毕，并且执行成功
	 */
	DONE,
	/**
	 * 某一分布式事务任务执行完毕，但是执行失败，需要管理员手动处理
	 */
	DONE_ERROR
}
