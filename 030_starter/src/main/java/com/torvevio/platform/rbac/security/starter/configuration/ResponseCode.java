package com.torvevio.platform.rbac.security.starter.configuration;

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
enum ResponseCode {
     /**
      * With Shape.NUMBER, Jackson writes a constant as its position rather than its code: E0
      * becomes 0, but E408 becomes 16. Add new constants only at the end so existing positions
      * keep their meaning.
      */
     E0("0"),
     E301("301"),
     E302("302"),
     E303("303"),
     E304("304"),
     E401("401"),
     E402("402"),
     E403("403"),
     E404("404"),
     E405("405"),
     E406("406"),
     E407("407"),
     E501("501"),
     E502("502"),
     E503("503"),
     E504("504"),
     E408("408"),
     E409("409"),
     E600("600"),
     E601("601"),
     E602("602"),
     E603("603"),
     E604("604"),
     E606("606"),
     E610("610"),
     E622("622"),
     E700("700"),
     E702("702"),
     E703("703"),
     E704("704");
     
    private String code;
    
    /** The Constant stringToEnum. */
    private static final Map<ResponseCode, String> stringToEnum = new HashMap<>();

    private ResponseCode(String code) {
        this.code = code;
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
