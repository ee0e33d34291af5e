/*
 * Holds shared string constants: the default password, which UserCustomProperties uses as the
 * initial value of its defaultPassword property, and the default code prefixes for organizations,
 * roles and positions.
 */
package com.torvevio.platform.user2.sdk.constant;

/**
 * 静态变量类
 */
public class Constants {


    //默认密码
    public static final String DEFAULT_PASSWORD = "12345678";

    // 组织结构编码默认前缀
    public static final String ORG_CODE_PREFIX = "BM";

    // 角色编码默认前缀
    public static final String ROLE_CODE_PREFIX = "JS";

    // 岗位编码默认前缀
    public static final String POSITION_CODE_PREFIX = "ZW";


    /**
     * Throws so that not even reflection can create an instance.
     */
    private Constants(){
        throw new IllegalStateException("静态变量类不能实例化！");
    }
}
