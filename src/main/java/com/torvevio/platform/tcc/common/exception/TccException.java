/*
 * Unchecked base exception that pairs a message with a ResponseCode. The message goes to
 * RuntimeException and the code is kept in a field for getErroeCode, which returns null if null
 * was passed in.
 */
package com.torvevio.platform.tcc.common.exception;

import com.torvevio.platform.tcc.common.dto.ResponseCode;

/**
 * Tcc框架的底层统一异常类
 */
public class TccException extends RuntimeException {

    private static final long serialVersionUID = -643146991133063163L;

    private ResponseCode erroeCode;

    /**
     * TccException的构造函数
     * @param erroeCode 异常代码
     * @param errorMsg 异常消息
     */
    public TccException(ResponseCode erroeCode, String errorMsg) {
        super(errorMsg);
        this.erroeCode = erroeCode;
    }

    /**
     * 获取异常代码的getter函数
     * @return 获得异常代码对象
     */
    public ResponseCode getErroeCode() {
        return this.erroeCode;
    }

}
