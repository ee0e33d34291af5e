/*
 * Enumerates the four cardinalities of an RBAC relation, many-to-many, many-to-one, one-to-many
 * and one-to-one, each with a numeric code from 0 to 3 and a Chinese label.
 */
package com.torvevio.platform.core.enums;

public enum  RbacRelationEnum {

    MANY_TO_MANY(0,"多对多"),
    MANY_TO_ONE(1,"多对一"),
    ONE_TO_MANY(2,"一对多"),
    ONE_TO_ONE(3,"一对一");

    private Integer relation;
    private String desc;

    RbacRelationEnum(Integer relation, String desc){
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
