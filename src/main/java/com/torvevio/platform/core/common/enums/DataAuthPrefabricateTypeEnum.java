/*
 * Enumerates the sources a stored data view can come from, each paired with a numeric code and a
 * display description. valueOfType maps a stored code back to its constant.
 */
package com.torvevio.platform.core.common.enums;

/**
 * 存储的数据视图来源的枚举
 *
 */
public enum DataAuthPrefabricateTypeEnum {
    /**
     * 实现类的方式
     */
    IMPLEMENTATION(0, "实现类"),

    /**
     * 视图方式
     */
    DATAVIEW(1, "数据视图"),

    /**
     * 脚本方式
     */
    GROOVY(2, "GROOVY脚本"),

    /**
     * 服务源方式
     */
    SERVICABL(3, "服务源"),

    ;

    private Integer value;
    private String desc;

    private DataAuthPrefabricateTypeEnum(Integer value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    /**
     * Codes are compared by value, so 2 returns GROOVY. A null code, or a code with no constant
     * such as 4, returns null.
     */
    public static DataAuthPrefabricateTypeEnum valueOfType(Integer type) {
        if (type == null) {
            return null;
        }
        for (DataAuthPrefabricateTypeEnum v : DataAuthPrefabricateTypeEnum.values()) {
            if (v.value.equals(type)) {
                return v;
            }
        }
        return null;
    }


    public Integer getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
