/*
 * Names the three actions an import takes when a record already exists, each with a numeric mode
 * and a label.
 */
package com.torvevio.platform.common.enums;

/**
 * @类名称 ImportExecuteModeEnum
 * @类描述 导入时数据已存在的执行模式枚举值
 */
public enum ImportExecuteModeEnum {

	/**
	 * 已存在跳过
	 */
    SKIP(0, "已存在跳过"),
    /**
	 * 已存在新增
	 */
    ADD(1, "已存在新增"),
    /**
	 * 已存在更新
	 */
    UPDATE(2, "已存在更新");

    private int mode;
    private String desc;

    private ImportExecuteModeEnum(int mode, String desc) {
        this.mode = mode;
        this.desc = desc;
    }

    public int getMode() {
        return mode;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Linear search on the numeric code: 2 gives UPDATE, and any value outside 0 to 2 gives null,
     * so callers must handle a missing mode.
     */
    public static ImportExecuteModeEnum valueOfMode(int mode) {
        for (ImportExecuteModeEnum value : values()) {
            if (value.mode == mode) {
                return value;
            }
        }
        return null;
    }
}
