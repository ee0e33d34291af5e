package com.torvevio.platform.core.service.sms;

/**
 * 消息发送类型
 *
 */
public enum SmsTypeEnums {

    /**
     * 成功
     */
    SUCCESS,
    /**
     * 错误
     */
    ERROR,
    /**
     * 信息
     */
    INFO;
}
