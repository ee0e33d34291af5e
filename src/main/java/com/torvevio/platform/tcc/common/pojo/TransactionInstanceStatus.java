package com.torvevio.platform.tcc.common.pojo;

/**
 * 事务实例状态枚举
 *
 */
public enum TransactionInstanceStatus {

	/**
	 * 刚刚已经创建了分布式事务，但是所有任务都未执行
	 */
	TRY,
	/**
	 * 刚刚进入指定的事务确认阶段，确认阶段有任务执行
	 */
	COMMIT,
	/**
	 * 刚刚进入指定的事务取消阶段，取消阶段有任务执行
	 */
	CANCEL,
	/**
	 * 所有事务都执行完毕且成功
	 */
	SUCCESS_DONE,
	/**
	 * 所有事务执行完毕且失败
	 */
	FAIL_DONE
}
