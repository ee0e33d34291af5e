/*
 * Unchecked exception for Excel reading. The event reader uses it both for read failures and, with
 * the message "搜索完毕", as its early-stop signal.
 */
package com.torvevio.platform.kuiper.starter.common.excel.exception;

public class ExcelWraperException extends RuntimeException {

    private static final long serialVersionUID = 922630146016874933L;

    public ExcelWraperException() {
        super();
    }

    public ExcelWraperException(String message, Throwable e) {
        super(message, e);
    }

    public ExcelWraperException(String message) {
        super(message);
    }

    public ExcelWraperException(Throwable e) {
        super(e);
    }

}
