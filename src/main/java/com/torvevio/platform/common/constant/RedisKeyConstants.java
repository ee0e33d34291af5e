/*
 * Holds string prefixes for Redis lock keys covering organizations and positions, in a class that
 * cannot be instantiated.
 */
package com.torvevio.platform.common.constant;

/**
 * ClassName: RedisKeyConstants <br/>
 * Description: Redis缓存KEY 常量类 <br/>
 */
public class RedisKeyConstants {

    public static final String LOCK_ORGANIZATION_PREFIX = "lock:organization:";
    public static final String LOCK_POSITION_PREFIX = "lock:position:";

    /**
     * Throwing also stops construction through reflection, which the private modifier alone does
     * not prevent.
     */
    private RedisKeyConstants()  {
        throw new IllegalStateException("静态资源类不能实例化");
    }

}
