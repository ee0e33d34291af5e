/*
 * Runs the rest of the chain while holding a Redisson lock keyed on the application name and the
 * current definition's code and version. Calls for the same definition therefore wait for each
 * other across processes sharing the Redis instance, while different definitions or versions do
 * not block one another.
 */
package com.torvevio.platform.mars.service.rule.mutex;

import com.torvevio.platform.mars.service.cache.RuntimeDefinition;
import com.torvevio.platform.mars.service.cache.RuntimeNode;
import com.torvevio.platform.mars.service.process.ProcessChain;
import com.torvevio.platform.mars.service.process.RuleRuntimeContext;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * redis互斥锁
 *
 */
@Component("redisMutexLockRuleable")
public class RedisMutexLockRuleable implements MutexLockRuleable {

    @Autowired
    private RedissonClient redissonClient;
    @Value("${spring.application.name}")
    private String appName;

    private static final Logger LOGGER = LoggerFactory.getLogger(RedisMutexLockRuleable.class);

    @Override
    public void doProcessNode(RuntimeNode currentNode, RuleRuntimeContext context, ProcessChain processChain) {
        RuntimeDefinition currentDefinition = context.getCurrentDefinition();
        String code = currentDefinition.getCode().toString();
        String version = currentDefinition.getCverion().toString();

        // Example: appName orders, code 12 and version 3 give the key orders_12_3; code and
        // version are turned into text with toString, so both must be non-null.
        String key = StringUtils.join(appName, "_", code, "_", version);
        RLock lock = this.redissonClient.getLock(key);
        try {
            // Blocks until the lock is free, then runs the remaining nodes while holding it.
            lock.lock();
            processChain.doProcessNode(null);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            // Logged and then rethrown so the caller still sees the failure; the finally block
            // releases the lock on both the normal and the failing path.
            throw e;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String description() {
        return "基于redis的分布式锁实现，key = 应用名_规则定义code_规则定义version";
    }
}
