package com.torvevio.platform.common.controller.model;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.HashMap;
import java.util.Map;

/**
 * <b>功能名：ResponseCode</b>
 * <p>
 * 认证服务系统异常状态码
 * </p>
 */
@JsonFormat(shape = JsonFormat.Shape.NUMBER, pattern = "code")
public enum ResponseCode {
     /**
      * With Shape.NUMBER, Jackson writes a constant as its position rather than its code: E0
      * becomes 0, but E408 becomes 16. Add new constants only at the end so existing positions
      * keep their meaning.
      */
     E0("0", "成功"),
     E301("301", "请求被重定向"),
     E302("302", "请求被临时重定向"),
     E303("303", "请参考其他资源"),
     E304("304", "资源未修改"),
     E401("401", "用户未认证"),
     E402("402", "认证信息无效"),
     E403("403", "没有访问权限"),
     E404("404", "请求的资源不存在"),
     E405("405", "请求方法不被允许"),
     E406("406", "请求的格式不被接受"),
     E407("407", "需要代理认证"),
     E501("501", "服务端处理错误"),
     E502("502", "网关错误"),
     E503("503", "服务暂不可用"),
     E504("504", "网关超时"),
     E408("408", "请求超时"),
     E409("409", "请求冲突"),
     E600("600", "会话错误"),
     E601("601", "会话用户不存在或已失效"),
     E602("602", "会话没有访问权限"),
     E603("603", "会话已过期"),
     E604("604", "会话被强制下线"),
     E606("606", "会话数量超出限制"),
     E610("610", "账户已被锁定"),
     E622("622", "验证码错误"),
     E700("700", "远程服务错误"),
     E702("702", "远程服务调用失败"),
     E703("703", "远程服务不可用"),
     E704("704", "远程服务超时");
     
    private String code;

    private String desc;
    
    /** The Constant stringToEnum. */
    private static final Map<ResponseCode, String> stringToEnum = new HashMap<>();

    private ResponseCode(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    static {
        // Initialize map from enum constant to its code
        for (ResponseCode blah : values())
            stringToEnum.put(blah, blah.toString());
    }

    /**
     * Returns code's string value.
     * 
     * @return the string value of this state
     */
    public String getCode() {
        return this.code;
    }

    /**
     * Returns the description of this state, used as the error message when none is given.
     *
     * @return the description of this state
     */
    public String getDesc() {
        return this.desc;
    }

    /**
     * Convert from an enum constant to its code string; will return null if
     * there is not a match
     * 
     * @param symbol
     *            - the enum constant to convert
     * @return - the code string matching the enum
     */
    static public String fromString(ResponseCode symbol) {
        // The map stores toString() of each constant, and toString() returns the code, so this
        // always equals getCode(). Only a null argument yields null.
        return stringToEnum.get(symbol);
    }

    /**
     * Returns the string representation of this enum type
     * 
     * @return the string representation of this type.
     */
    @Override
    public String toString() {
        return this.code;
    }
}
