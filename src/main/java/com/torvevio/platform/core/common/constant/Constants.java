/*
 * Holds the string constants for the JSON nodes of data field definitions: the three node type
 * values (group, data view, auth) and the type, title and children property keys.
 */
package com.torvevio.platform.core.common.constant;

/**
 * 系统常量类
 *
 */
public final class Constants {

    /**
     * 针对数据字段类型设定的常量，类型共有如下几种
     * group表示分组
     * dataView表示数据视图
     * auth表示权限设定
     */
    public static final String JSON_OBJ_TYPE_GROUP = "group";
    public static final String JSON_OBJ_TYPE_DATA_VIEW = "dataView";
    public static final String JSON_OBJ_TYPE_AUTH = "auth";

    public static final String TYPE = "type";
    public static final String TITLE = "title";
    public static final String CHILDREN = "children";

    /**
     * 私有化构造器
     */
    private Constants() {
        // Throwing here means even a reflective call to the constructor cannot create an instance.
        throw new IllegalStateException("静态类不能实例化");
    }
}
