/*
 * Provides locks, counters and an expiring key-value map on Redis through a Redisson client
 * injected by Spring. Locks are looked up by name on every call, so lock and unlock only pair up
 * when they get the same key. The counter methods build on getAndIncrement(code, min), which
 * guards its read-and-adjust step with a second lock named "_async_" plus the code. The padded and
 * expiring variants call it first, then format the value or set a time to live. The map methods
 * give each entry its own expiry in milliseconds.
 */
package com.torvevio.platform.common.service.redis;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.redisson.api.RAtomicLong;
import org.redisson.api.RLock;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * redis锁具体实现类
 *
 */
public class RedisMutexServiceDefaultImpl implements RedisMutexService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedisMutexServiceDefaultImpl.class);
    /**
     * One shared message for every argument check in the lock methods, including the unit and
     * timeout checks.
     */
    private static final String REDIS_ERROR = "RedisMutexService key is null!!";

    @Autowired
    private RedissonClient redissonClient;

    public RedisMutexServiceDefaultImpl() {
    }

    /**
     * 排他锁
     *
     * @param key 锁key
     */
    @Override
    public void lock(String key) {
        Validate.notBlank(key, REDIS_ERROR);
        RLock rlock = redissonClient.getLock(key);
        rlock.lock();
    }


    /**
     * 尝试拿锁
     *
     * @param key     key
     * @param unit    时间单位
     * @param timeout 超时时间
     * @return 是否
     */
    @Override
    public boolean tryLock(String key, TimeUnit unit, int timeout) {
        Validate.notBlank(key, REDIS_ERROR);
        Validate.notNull(unit, REDIS_ERROR);
        Validate.isTrue(timeout > 0, REDIS_ERROR);

        RLock rlock = redissonClient.getLock(key);
        try {
            // Waits up to timeout in the given unit; false means the lock stayed held elsewhere
            // for the whole wait.
            return rlock.tryLock(timeout, unit);
        } catch (InterruptedException e) {
            RedisMutexServiceDefaultImpl.LOGGER.error(e.getMessage(), e);
            // Restores the interrupt flag so callers still see the interruption, then falls
            // through to report that no lock was taken.
            Thread.currentThread().interrupt();
        }

        return false;
    }


    /**
     * 释放锁
     *
     * @param key key
     */
    @Override
    public void unlock(String key) {
        Validate.notBlank(key, REDIS_ERROR);
        RLock rlock = redissonClient.getLock(key);
        rlock.unlock();
    }


    /**
     * 是否被锁
     *
     * @param key key
     * @return 是否
     */
    @Override
    public boolean islock(String key) {
        Validate.notBlank(key, REDIS_ERROR);
        RLock rlock = redissonClient.getLock(key);
        return rlock.isLocked();
    }


    /**
     * 获取及自增
     *
     * @param code 锁key
     * @param min  起始值
     * @return 获取值
     */
    @Override
    public long getAndIncrement(String code, long min) {
        Validate.notNull(code, "code必须传入");
        long currentMin;
        // A floor of zero or below is treated as 0.
        if (min <= 0L) {
            currentMin = 0L;
        } else {
            currentMin = min;
        }
        // StringUtils.join with no separator concatenates, so the code "order" is guarded by the
        // lock "_async_order".
        String lockCode = StringUtils.join("_async_", code);
        long currentValue = 0L;

        try {
            lock(lockCode);
            currentValue = redissonClient.getAtomicLong(code).getAndIncrement();
            // Raises a counter that is below the floor. An absent counter reads 0, so with min 100
            // the call stores 101 and returns 100, and the next call returns 101.
            if (currentValue < currentMin) {
                redissonClient.getAtomicLong(code).set(currentMin + 1L);
                currentValue = currentMin;
            }
        } finally {
            // The guard lock is released in finally, so it is freed even when a Redis call fails.
            unlock(lockCode);
        }

        return currentValue;
    }

    @Override
    public String getAndIncrement(String code, long min, Integer mixStrLen) {
        // mixStrLen is unboxed here, so a null value fails with NullPointerException before the
        // check runs.
        Validate.isTrue(mixStrLen > 0, "进行数字格式化的时候，设定的格式化最小长度必须大于0");
        long current = getAndIncrement(code, min);
        String currentValue = String.valueOf(current);
        int currentStrLen = currentValue.length();
        // Values already at least as long as the minimum are returned unpadded, e.g. 123456 with
        // length 5.
        if (currentStrLen >= mixStrLen) {
            return currentValue;
        }

        char[] fillChars = new char[mixStrLen];
        Arrays.fill(fillChars, 0, mixStrLen, '0');
        // A pattern of mixStrLen zeros left-pads the number: 42 with length 5 gives "00042".
        DecimalFormat format = new DecimalFormat(new String(fillChars));
        return format.format(current);
    }

    /**
     * 设置mcode
     *
     * @param mapName 名称
     * @param mapKey  key
     * @param content 值
     * @param min 过期时间（毫秒）
     */
    @Override
    public void setMCode(String mapName, String mapKey, String content, long min) {
        Validate.notBlank(mapName, "进行redission client虚拟map结构操作时，map name必须传入!!");
        Validate.notBlank(mapKey,"进行redission client虚拟map结构操作时，map name下的key值必须传入!!");
        Validate.notBlank(content,"进行redission client虚拟map结构操作时，map name下的key值对应的value内容必须传入!!");
        if(min <= 0){
            throw new IllegalArgumentException("进行redission client虚拟map结构操作时，必须设定一个有效的过期时间!!");
        }
        RMapCache<Object,Object>currentMap = redissonClient.getMapCache(mapName);
        Validate.notNull(currentMap,"未获取到redis相关信息，");
        // The time to live applies to this entry only, not to the whole map.
        currentMap.put(mapKey, content,min, TimeUnit.MILLISECONDS);
    }


    @Override
    public String getMCode(String mapName, String mapKey) {
        // A blank map name or key returns null here instead of failing, unlike setMCode, which
        // rejects them.
        if(StringUtils.isBlank(mapName)){
            return null;
        }
        if(StringUtils.isBlank(mapKey)){
            return null;
        }
        RMapCache<Object,Object>currentMap = redissonClient.getMapCache(mapName);
        if(currentMap == null){
            return null;
        }
        Object currentValue = currentMap.get(mapKey);
        // A missing or expired entry yields null; any stored value is returned through toString.
        return currentValue == null ? null : currentValue.toString();
    }

    @Override
    public void removeMCode(String mapName, String mapKey) {
        // Blank arguments make removal a silent no-op.
        if (StringUtils.isBlank(mapName) || StringUtils.isBlank(mapKey)) {
            return;
        }
        redissonClient.getMapCache(mapName).remove(mapKey);
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet(String mapName) {
        if (StringUtils.isBlank(mapName)) {
            return Collections.emptySet();
        }
        RMapCache<Object, Object> currentMap = redissonClient.getMapCache(mapName);
        // readAllEntrySet loads the whole map in one call and leaves out entries past their time
        // to live.
        return currentMap.readAllEntrySet();
    }

    @Override
    public long getAndIncrement(String code, long min, long expire, TimeUnit unit) {
        Validate.notNull(unit, REDIS_ERROR);
        long current = getAndIncrement(code, min);
        // The expiry is set after the increment, outside the guard lock, and is reset on every
        // call, so the counter lives for expire after its last use.
        redissonClient.getAtomicLong(code).expire(expire, unit);
        return current;
    }

    @Override
    public Long getIncrement(String code) {
        Validate.notNull(code, "code必须传入");
        RAtomicLong atomicLong = redissonClient.getAtomicLong(code);
        // isExists tells an absent counter apart from one that holds 0, which get alone would not.
        return atomicLong.isExists() ? atomicLong.get() : null;
    }
}
