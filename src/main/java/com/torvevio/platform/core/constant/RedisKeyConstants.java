/*
 * Collects the Redis key strings for organization and position locks and for cache indexes of
 * organization, position and role codes and user activation SMS codes. Keys containing %s are
 * templates for String.format, so ORG_CODE_INDEX with "A01" gives org:code:index:A01, and
 * USER_ACTIVE_SMS_CODE takes two arguments.
 */
package com.torvevio.platform.core.constant;

/**
 * @Description redis key 信息
 */
public class RedisKeyConstants {

    /**
     * The lock entries are bare prefixes ending in a colon, and this throwing constructor keeps
     * the holder from ever being instantiated.
     */
    private RedisKeyConstants() {
        throw new IllegalStateException("静态资源类不能实例化");
    }

    /** 新增对公锁组织数据 */
    public static final String LOCK_ORGANIZATION_PREFIX = "lock:organization:";
    /** 新增岗位层级锁 */
    public static final String LOCK_POSITION_PREFIX = "lock:position:";

    /** 组织编码缓存索引key */
    public static final String ORG_CODE_INDEX = "org:code:index:%s";

    /** 岗位编码缓存索引key */
    public static final String POSITION_CODE_INDEX = "position:code:index:%s";

    /**
     * 用户异步激活验证码
     */
    public static final String USER_ACTIVE_SMS_CODE = "user:active:%s:%s";

    /**
     * 角色编码的唯一性校验
     */
    public static final String ROLE_CODE_INDEX = "role:code:index:%s";
}
