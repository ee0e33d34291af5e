/*
 * An unchecked exception with no message, cause or fields, so only its type carries meaning.
 */
package com.torvevio.platform.titan.starter.common.exception;

/**
 * 流程检测结束后抛出，用于回滚检测所在的独立事务（检测中产生的流程数据不保留）
 *
 */
public class ProcessCheckRollbackException extends RuntimeException {

	private static final long serialVersionUID = -3652818126042370417L;

}
