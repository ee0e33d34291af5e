package com.torvevio.platform.common.service.redis;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * redis加锁service
 *
 */
public interface RedisMutexService {

    /**
     * 排他锁
     *
     * @param key key
     */
    void lock(String key);

    /**
     * 尝试拿锁
     *
     * @param key     key
     * @param unit    时间单位
     * @param timeout 超时时间
     * @return 是否
     */
    boolean tryLock(String key, TimeUnit unit, int timeout);

    /**
     * 释放锁
     *
     * @param key key
     */
    void unlock(String key);

    /**
     * 是否被锁
     *
     * @param key key
     * @return 是否
     */
    boolean islock(String key);


    /**
     * 获取并递增long
     *
     * @param code 编码
     * @param min  最小值
     * @return 递增结果
     */
    long getAndIncrement(String code, long min);

    /**
     * 获取并递增long
     *
     * @param code      code
     * @param min       min
     * @param mixStrLen 数字格式化
     * @return 递增结果
     */
    String getAndIncrement(String code, long min, Integer mixStrLen);

    /**
     * 设置值
     *
     * @param mapName 名称
     * @param mapKey  key
     * @param content 值
     * @param min 过期时间（毫秒）
     */
    void setMCode(String mapName, String mapKey, String content, long min);

    /**
     * 获取值
     *
     * @param mapName 名称
     * @param mapKey  key
     * @return 值
     */
    String getMCode(String mapName, String mapKey);

    /**
     * 删除值
     *
     * @param mapName 名称
     * @param mapKey  key
     */
    void removeMCode(String mapName, String mapKey);

    /**
     * 获取map下所有未过期的键值
     *
     * @param mapName 名称
     * @return 键值集合
     */
    Set<Map.Entry<Object, Object>> entrySet(String mapName);

    /**
     * 获取及自增，并为计数设定过期时间
     *
     * @param code   计数key
     * @param min    起始值
     * @param expire 过期时间
     * @param unit   过期时间单位
     * @return 自增前的值
     */
    long getAndIncrement(String code, long min, long expire, TimeUnit unit);

    /**
     * 获取当前计数值，计数不存在时返回null
     *
     * @param code 计数key
     * @return 当前值
     */
    Long getIncrement(String code);

}
