/*
 * Defines what an import does when a record already exists: skip it (0), add a new one (1) or
 * update it (2), each with a Chinese description.
 */
package com.torvevio.platform.core.enums;

public enum ImportExecuteModeEnum {
    SKIP(0,"已存在跳过"),
    ADD(1,"已存在新增"),
    UPDATE(2,"已存在更新");

    private int mode;
    private String desc;
    ImportExecuteModeEnum(int mode, String desc){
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
     * Finds the mode by its numeric code; any code outside 0 to 2 returns null instead of
     * throwing.
     */
    public static ImportExecuteModeEnum valueOfMode(int mode) {
        for (ImportExecuteModeEnum value : ImportExecuteModeEnum.values()) {
            if (value.mode==mode) {
                return value;
            }
        }
        return null;
    }
}
