package com.torvevio.platform.rbac.server.service.vcode;

/**
 * @description 验证码类型
 */
public enum ValidateCodeType {
    /**
     * 数字验证码
     */
    NUMERICAL,
    /**
     * 字符验证码
     */
    CHAR,
    /**
     * 忽略字符验证码
     */
    IGNORE_CHAR;
}
