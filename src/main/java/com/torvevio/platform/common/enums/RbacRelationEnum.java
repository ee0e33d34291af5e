/*
 * Enumerates four relation cardinalities, each with an Integer code from 0 to 3 and a label; this
 * enum offers no lookup from code to constant.
 */
package com.torvevio.platform.common.enums;

/**
 * @类名称 RbacRelationEnum
 * @类描述 关联关系类型的枚举值
 */
public enum RbacRelationEnum {
	
	/**
	 * 多对多
	 */
    MANY_TO_MANY(0, "多对多"),
    /**
     * 多对一
     */
    MANY_TO_ONE(1, "多对一"),
    /**一对多*/
    ONE_TO_MANY(2, "一对多"),
    /**一对一*/
    ONE_TO_ONE(3, "一对一");

    private Integer relation;
    private String desc;

    private RbacRelationEnum(Integer relation, String desc) {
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
