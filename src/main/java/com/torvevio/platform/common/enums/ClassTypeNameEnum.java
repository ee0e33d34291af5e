/*
 * Lists the Java type names this code recognises, primitives by keyword and reference types by
 * fully qualified name, and maps a name string back to its constant.
 */
package com.torvevio.platform.common.enums;

import org.apache.commons.lang3.StringUtils;

/**
 * @类名称 ClassTypeNameEnum
 * @类描述 Class类型名称的枚举值
 */
public enum ClassTypeNameEnum {

    // String类
    STRING("java.lang.String"),
    // 基础类型
    INT("int"),
    // 包装类
    INTEGER("java.lang.Integer"),
    // 基础数据类型
    DOUBLE("double"),
    // 包装类
    DOUBLE_PACK("java.lang.Double"),
    // 基础数据类型
    FLOAT("float"),
    // 包装类
    FLOAT_PACK("java.lang.Float"),
    // 基础数据类型
    LONG("long"),
    // 包装类
    LONG_PACK("java.lang.Long"),
    // 基础数据类型
    SHORT("short"),
    // 包装类
    SHORT_PACK("java.lang.Short"),
    // 基础数据类型
    BYTE("byte"),
    // 包装类
    BYTE_PACK("java.lang.Byte"),
    // 基础数据类型
    BOOLEAN("boolean"),
    // 包装类
    BOOLEAN_PACK("java.lang.Boolean"),
    // 基础数据类型
    CHAR("char"),
    // 包装类
    CHAR_PACK("java.lang.Character"),
    /**
     * These reference types have no primitive counterpart.
     */
    DATE("java.util.Date"),
    TIMESTAMP("java.sql.Timestamp"),
    BIG_DECIMAL("java.math.BigDecimal");
    // 类型名
    private String className;

    private ClassTypeNameEnum(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    /**
     * @方法描述 通过类型的名称(className)，返回枚举
     */
    public static ClassTypeNameEnum valueOfClassName(String className) {
        // Blank input, including null or only spaces, returns null before the loop.
        if (StringUtils.isBlank(className)) {
            return null;
        }
        for (ClassTypeNameEnum value : ClassTypeNameEnum.values()) {
            // Matching is exact and case sensitive, which fits Class.getName() output: int.class
            // gives "int" and Integer.class gives "java.lang.Integer", while a simple name such as
            // "Integer" matches nothing and returns null.
            if (value.className.equals(className)) {
                return value;
            }
        }

        return null;
    }
}
