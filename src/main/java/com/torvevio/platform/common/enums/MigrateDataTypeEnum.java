/*
 * Assigns each kind of migrated data a numeric type code and resolves a code back to its constant.
 */
package com.torvevio.platform.common.enums;

/**
 * @类名称 MigrateDataTypeEnum
 * @类描述 迁移数据类型的枚举值
 */
public enum MigrateDataTypeEnum {

	/**
	 * 编码规则
	 */
    CODE_RULE(0x01),
    /**数据视图*/
    DATA_VIEW(0x02),
    /**环境变量*/
    ENVIRONMENT_VARIABLE(0x03),
    /**数据字典*/
    DICT(0x04),
    /**数据服务*/
    REMOTE_SERVICE(0x05),
    /**表单模板*/
    FORM_TEMPLATE(0x06),
    /**列表模板*/
    LIST_TEMPLATE(0x07),
    /**前端文件*/
    FRONT_FILE(0x08),
    /**页面流程*/
    PAGE_FLOW(0x09);

    /**
     * Codes run from 0x01 to 0x09 with no zero, so an unset int of 0 never matches.
     */
    private int type;

    private MigrateDataTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * valueOfType(0x05) returns REMOTE_SERVICE; an unknown code returns null.
     */
    public static MigrateDataTypeEnum valueOfType(int type) {
        for (MigrateDataTypeEnum value : values()) {
            if (value.type == type) {
                return value;
            }
        }
        return null;
    }
}
