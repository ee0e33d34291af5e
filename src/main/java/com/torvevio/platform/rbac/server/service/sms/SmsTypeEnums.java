package com.torvevio.platform.rbac.server.service.sms;

/**
 * 发送短信渲染时的样式类型
 */
public enum SmsTypeEnums {

    /**
     * 成功类型
     */
    SUCCESS,
    /**
     * 错误类型
     */
    ERROR,
    /**
     * 提示
     */
    INFO

}
