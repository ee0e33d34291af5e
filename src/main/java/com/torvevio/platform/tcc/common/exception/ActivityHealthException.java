/*
 * Abstract base for health-check exceptions: subclasses must supply a ResponseCode and a message,
 * and both pass straight to TccException.
 */
package com.torvevio.platform.tcc.common.exception;

import com.torvevio.platform.tcc.common.dto.ResponseCode;

/**
 * tcc中所有健康监测异常的父类
 */
public abstract class ActivityHealthException extends TccException {

    private static final long serialVersionUID = 8421819619889736829L;

    protected ActivityHealthException(ResponseCode erroeCode, String errorMsg) {
        super(erroeCode, errorMsg);
    }

}
