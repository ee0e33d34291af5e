/*
 * Lists the response codes used by responses and exceptions, each constant holding its numeric
 * code as a string. toString returns that code instead of the constant name, and a static map
 * filled at class load pairs each constant with that string.
 */
package com.torvevio.platform.tcc.common.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * 返回的code值。
 * 用于标注响应代码。其中：
 * <ul>
 * <li>0 正常响应</li>
 * <li>500 服务器内部错误</li>
 * <li>301 忽略健康检查</li>
 * </ul>
 */
public enum ResponseCode {

    E0("0"), E500("500"), E301("301");

    private String code;

    private static final Map<ResponseCode, String> stringToEnum = new HashMap<ResponseCode, String>();

    static {
        for (ResponseCode responseCode : values()) {
            stringToEnum.put(responseCode, responseCode.toString());
        }
    }

    private ResponseCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Reads the prebuilt map, so fromString(E500) gives "500", the same as getCode(). A null
     * symbol gives null, because HashMap accepts null keys.
     */
    public static String fromString(ResponseCode symbol) {
        return stringToEnum.get(symbol);
    }

    public String toString() {
        return this.code;
    }

}
