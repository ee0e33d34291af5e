/*
 * Caches one connection pool per app code on this node and builds a missing pool on first request
 * from the stored row. findDataSource reads under a per-code read lock. On a miss it drops that
 * lock, lets one thread per code claim an AtomicReference slot, builds under the write lock, and
 * takes the read lock again before returning. notifyCacheRefresh publishes a code on a Redis
 * topic, and every subscribed node, this one included, removes its pool via clearCache.
 */
package com.torvevio.platform.datasource.service.internal;

import com.torvevio.platform.datasource.entity.AppDataSource;
import com.torvevio.platform.datasource.event.RequestAppDataSourceEventListener;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 应用数据源缓存 Provider
 *
 */
public final class AppDataSourceCacheProvider {

    /**
     * 日志信息
     */
    private static final Logger log = LoggerFactory.getLogger(AppDataSourceCacheProvider.class);

    /**
     * 数据库属性改变的 event
     */
    private static final String APPDATASOURCE_APPCODE_EVENT_CHANGE = "_APPDATASOURCE_APPCODE_EVENT_CHANGE";

    /**
     * dataSourceMap
     */
    private Map<String, DataSource> dataSourceMap = new ConcurrentHashMap<>();

    /**
     * dataSourceLockMapping
     */
    private Map<String, ReentrantReadWriteLock> dataSourceLockMapping = Maps.newConcurrentMap();

    /**
     * flashingAtomicReferenceMapping
     */
    private Map<String, AtomicReference<Thread>> flashingAtomicReferenceMapping = Maps.newConcurrentMap();

    @Autowired
    private RedissonClient redissonClient;
    @Autowired
    private AppDataSourceServiceAsync appDataSourceServiceAsync;
    @Autowired
    private RequestAppDataSourceEventListener requestAppDataSourceEventListener;

    /**
     * 订阅数据源变更通知，收到应用编码后清除本节点对应的数据源缓存
     */
    @PostConstruct
    public void subscribeCacheRefresh() {
        // Registered once after injection; the listener runs on Redisson's thread for each
        // published code.
        redissonClient.getTopic(APPDATASOURCE_APPCODE_EVENT_CHANGE).addListener(String.class, (channel, appCode) -> this.clearCache(appCode));
    }

    /**
     * Removes the cached pool under the per-code write lock, so it waits for readers of the same
     * code. A removed pool built here from stored settings is closed; the primary pool added at
     * startup is not.
     */
    public void clearCache(String appCode) {
        // Taking the write lock waits until no thread for this code is inside findDataSource's
        // read-locked section.
        ReentrantReadWriteLock.WriteLock writeLock = getWriteLockByAppCode(appCode);
        writeLock.lock();
        try {
            DataSource removed = this.dataSourceMap.remove(appCode);
            if (removed instanceof DecryptDruidSource) {
                ((DecryptDruidSource) removed).close();
            }
        } finally {
            writeLock.unlock();
        }
    }

    private ReentrantReadWriteLock.WriteLock getWriteLockByAppCode(String appCode) {
        // Double-checked creation: the unsynchronized get skips the monitor once a lock exists,
        // and the synchronized re-check stops two threads from installing different locks for the
        // same code.
        while (this.dataSourceLockMapping.get(appCode) == null) {
            synchronized (this.dataSourceLockMapping) {
                if(this.dataSourceLockMapping.get(appCode) == null) {
                    this.dataSourceLockMapping.put(appCode, new ReentrantReadWriteLock());
                }
            }
        }

        ReentrantReadWriteLock lock = this.dataSourceLockMapping.get(appCode);
        return lock.writeLock();
    }

    private ReentrantReadWriteLock.ReadLock getReadLockByAppCode(String appCode) {
        while (this.dataSourceLockMapping.get(appCode) == null) {
            synchronized (this.dataSourceLockMapping) {
                if(this.dataSourceLockMapping.get(appCode) == null) {
                    this.dataSourceLockMapping.put(appCode, new ReentrantReadWriteLock());
                }
            }
        }
        ReentrantReadWriteLock lock = this.dataSourceLockMapping.get(appCode);
        return lock.readLock();
    }

    /**
     * 通知各节点刷新指定应用编码的数据源缓存
     *
     * @param appCode appCode
     */
    public void notifyCacheRefresh(String appCode) {
        // Blank codes are dropped before publishing, matching findDataSource, which returns null
        // for a blank code.
        if (StringUtils.isBlank(appCode)) {
            return;
        }
        RTopic topic = redissonClient.getTopic(APPDATASOURCE_APPCODE_EVENT_CHANGE);
        topic.publish(appCode);
    }

    /**
     * 从默认数据库中查询应用数据源信息并构建数据源
     *
     * @param appCode appCode
     */
    private void findDetailsFromRepository(String appCode) {
        // 现在已经存在读锁，先释放读锁
        ReentrantReadWriteLock.ReadLock readLock = this.getReadLockByAppCode(appCode);
        // The caller holds this read lock, and a read lock cannot be upgraded to the write lock,
        // so it must be released first or writeLock.lock() below would wait forever.
        readLock.unlock(); // 释放读锁

        if(this.flashingAtomicReferenceMapping.get(appCode) == null) {
            synchronized (this.flashingAtomicReferenceMapping) {
                while(this.flashingAtomicReferenceMapping.get(appCode) == null) {
                    this.flashingAtomicReferenceMapping.put(appCode, new AtomicReference<>(null));
                }
            }
        }

        AtomicReference<Thread> atomicReference = null;
        boolean repeatFlashingRequest = false;
        // One thread per code claims the slot with compareAndSet and builds the pool. A thread
        // whose first attempt fails spins with yield until the slot is reset to null, then takes
        // the read lock again and returns, so its caller re-reads the map.
        for (;;) {
            Thread currentThread = Thread.currentThread();
            atomicReference = this.flashingAtomicReferenceMapping.get(appCode);
            if(repeatFlashingRequest && atomicReference.get() == null) { // 说明全部执行完毕了
                readLock.lock();
                return;
            }
            if(repeatFlashingRequest) {
                Thread.yield();
                continue;
            }
            if (atomicReference.compareAndSet(null, currentThread)) break;
            Thread.yield();
            repeatFlashingRequest = true;
        }

        // 获取写锁后，开始真正创建数据源
        ReentrantReadWriteLock.WriteLock writeLock = this.getWriteLockByAppCode(appCode);
        writeLock.lock();
        try {
            // Second check under the write lock, because another builder may have filled the map
            // between the read-lock release and this point.
            if (this.dataSourceMap.get(appCode) != null) return;
            AppDataSource appDataSource = appDataSourceServiceAsync.doFindDetailsFromRepository(appCode);
            // When no row is stored the map stays empty, so findDataSource returns null for an
            // unknown code.
            if(appDataSource == null) return;
            log.debug("添加应用系统数据源,编码: {} DataSource", appDataSource.getAppCode());
            DataSource dataSource = this.requestAppDataSourceEventListener.onCreateDataSource(appDataSource);
            this.dataSourceMap.put(appCode, dataSource);
        } catch (InterruptedException | ExecutionException | RuntimeException e) {
            throw new RuntimeException("应用系统数据库初始化失败", e);
        } finally {
            // Reset even on failure so spinning threads stop waiting; the read lock is taken again
            // because findDataSource's finally unlocks it.
            atomicReference.set(null);
            writeLock.unlock(); // 释放写锁
            readLock.lock(); // 重新获取数据的过程，必然会占用读锁，所以这里处理一下
        }
    }

    public void addDataSource(String appCode, DataSource dataSource) {
        // Puts directly without the per-code lock, replacing any pool already cached under the
        // code.
        if (StringUtils.isBlank(appCode) || dataSource == null) {
            return;
        }
        dataSourceMap.put(appCode, dataSource);
    }

    public DataSource findDataSource(String appCode) {
        if (StringUtils.isBlank(appCode)) {
            return null;
        }
        log.debug("正在查询缓存中的数据源:{}", appCode);
        ReentrantReadWriteLock.ReadLock readLock = this.getReadLockByAppCode(appCode);
        readLock.lock();
        try {

            DataSource dataSource = dataSourceMap.get(appCode);
            if (dataSource == null) {
                log.debug("未找到缓存的数据源，准备从默认数据库中查询并构建数据源:{}", appCode);
                // Returns with the read lock held again, so the map can be re-read here and the
                // finally below releases it once.
                this.findDetailsFromRepository(appCode);
                dataSource = dataSourceMap.get(appCode);
            }
            return dataSource;
        } finally {
            readLock.unlock();
        }
    }

}
