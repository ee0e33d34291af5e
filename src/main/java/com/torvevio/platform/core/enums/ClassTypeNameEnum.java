/*
 * Maps the names of field types, both primitive keywords and fully qualified class names, to enum
 * constants so that code can branch on a field's type. valueOfClassName finds the constant for a
 * name by a linear search and returns null when no constant matches.
 */
package com.torvevio.platform.core.enums;

import org.apache.commons.lang3.StringUtils;

/**
 * 字段Class类型枚举
 *
 */
public enum ClassTypeNameEnum {

    /** java.lang.String */
    STRING("java.lang.String"),
    /** int **/
    INT("int"),
    /** java.lang.Integer */
    INTEGER("java.lang.Integer"),
    /** double */
    DOUBLE("double"),
    /** java.lang.Double */
    DOUBLE_PACK("java.lang.Double"),
    /** float */
    FLOAT("float"),
    /** java.lang.Float */
    FLOAT_PACK("java.lang.Float"),
    /** long */
    LONG("long"),
    /** java.lang.Long */
    LONG_PACK("java.lang.Long"),
    /** short */
    SHORT("short"),
    /** java.lang.Short */
    SHORT_PACK("java.lang.Short"),
    /** byte */
    BYTE("byte"),
    /** java.lang.Byte */
    BYTE_PACK("java.lang.Byte"),
    /** boolean  */
    BOOLEAN("boolean"),
    /** java.lang.Boolean */
    BOOLEAN_PACK("java.lang.Boolean"),
    /** char */
    CHAR("char"),
    /** java.lang.Character */
    CHAR_PACK("java.lang.Character"),
    /** java.util.Date */
    DATE("java.util.Date"),
    /** java.sql.Timestamp */
    TIMESTAMP("java.sql.Timestamp"),
    /** 任意数据精度的商 */
    BIG_DECIMAL("java.math.BigDecimal");

    /**
     * Holds the same text that Class.getName() gives for the type, such as "int" or
     * "java.lang.Integer", and the lookup below compares against it exactly.
     */
    private String className;
    ClassTypeNameEnum(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    /**
     * 根据class获取枚举
     * @param className
     * @return
     */
    public static ClassTypeNameEnum valueOfClassName(String className) {
        // Returns null for null, empty or whitespace-only input without scanning the constants.
        if (StringUtils.isBlank(className)) {
            return null;
        }

        // Scans all twenty constants with a case-sensitive equals, so "java.lang.String" gives
        // STRING while "String" or "java.lang.string" fall through.
        for (ClassTypeNameEnum value : ClassTypeNameEnum.values()) {
            if (value.className.equals(className)) {
                return value;
            }
        }

        // Unlisted types such as java.time.LocalDate also end here with null, so callers must
        // handle null.
        return null;
    }
}
