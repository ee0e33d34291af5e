/*
 * Collects the key strings used with Redis: prefixes ending in a colon, to which the rest of a key
 * is appended, String.format patterns with %s placeholders (the user activation SMS code pattern
 * takes two arguments), and a few plain names.
 */
package com.torvevio.platform.user2.sdk.constant;

public class RedisKeyConstants {

    // 更新组织机构拿锁的前缀
    public static final String LOCK_ORGANIZATION_PREFIX = "lock:organization:";

    // 更新岗位拿锁的前缀
    public static final String LOCK_POSITION_PREFIX = "lock:position:";

    // 组织机构编码索引的key格式
    public static final String ORG_CODE_INDEX = "org:code:index:%s";

    // 岗位编码索引的key格式
    public static final String POSITION_CODE_INDEX = "position:code:index:%s";

    // 用户激活短信验证码的key格式
    public static final String USER_ACTIVE_SMS_CODE = "user:active:%s:%s";

    /**
     * Fixed prefix ending in a colon; the rest of the key is appended after it.
     */
    public static final String REDIS_KEY_RBAC_USER = "rbac:user:";

    public static final String REDIS_KEY_ORG_REGION_LEVEL="org:region:level";

    public static final String MAIN_POSITION = "mainPosition";

    public static final String MAIN_ORG = "mainOrg";
    public static final String SMS_CODE_MAP_KEY = "code" ;

    /**
     * Throws so that not even reflection can create an instance.
     */
    private RedisKeyConstants(){
        throw new IllegalStateException("静态资源类不能实例化");
    }

}
