/*
 * Pairs each kind of relation between mapped entities with a fixed integer code, 0 to 3, and a
 * display description, both read through getters.
 */
package com.torvevio.platform.user2.enums;

/**
 * 用户映射关系的枚举
 */
public enum UserRelationEnum {

    MANY_TO_MANY(0, "多对多"),
    MANY_TO_ONE(1, "多对一"),
    ONE_TO_MANY(2, "一对多"),
    ONE_TO_ONE(3, "一对一")

    ;

    private Integer relation;
    private String desc;

    UserRelationEnum(Integer relation, String desc) {
        this.relation = relation;
        this.desc = desc;
    }

    public Integer getRelation() {
        return relation;
    }

    public String getDesc() {
        return desc;
    }

}
