/*
 * Health-check exception that always carries ResponseCode.E301, so callers supply only the
 * message, which TccException stores.
 */
package com.torvevio.platform.tcc.common.exception;

import com.torvevio.platform.tcc.common.dto.ResponseCode;

/**
 * 忽略activity的健康监测信息返回
 */
public class IgnoreActivityHealthException extends ActivityHealthException {

    private static final long serialVersionUID = 1564956002262761020L;

    public IgnoreActivityHealthException(String errorMsg) {
        super(ResponseCode.E301, errorMsg);
    }

}
