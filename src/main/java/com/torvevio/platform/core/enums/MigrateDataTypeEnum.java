/*
 * Numbers the nine kinds of data that migration handles, starting at 1 for code rules and ending
 * at 9 for page flows.
 */
package com.torvevio.platform.core.enums;

/**
 * 迁移数据类型枚举
 */
public enum MigrateDataTypeEnum {
    CODE_RULE(1),
    DATA_VIEW(2),
    ENVIRONMENT_VARIABLE(3),
    DICT(4),
    REMOTE_SERVICE(5),
    FORM_TEMPLATE(6),
    LIST_TEMPLATE(7),
    FRONT_FILE(8),
    PAGE_FLOW(9);

    private int type;

    MigrateDataTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Looks a kind up by its number, so 0, negative numbers and numbers above 9 return null,
     * whereas valueOf by name would throw.
     */
    public static MigrateDataTypeEnum valueOfType(int type) {
        for (MigrateDataTypeEnum value : MigrateDataTypeEnum.values()) {
            if (value.type == type) {
                return value;
            }
        }
        return null;
    }
}
