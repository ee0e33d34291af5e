/*
 * Keeps this node registered as a sharding node for the configured application. After checking
 * that an application name is set, it refreshes the registration in a loop, pausing up to five
 * seconds between rounds, and removes the registration once the loop stops. The loop stops on
 * interruption, on a runtime exception, or when its counter reaches its cap.
 */
package com.torvevio.nebula.task.local.service.scheduler;

import com.torvevio.nebula.task.local.configuration.DynamicTaskProperties;
import com.torvevio.nebula.task.local.service.DynamicTaskShardingService;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 动态任务调度定时任务
 */
@Lazy
@Scope("prototype")
@Component("_DynamicShardingKeeperTask")
public class DynamicShardingKeeperTask implements Runnable {

    @Autowired
    private DynamicTaskShardingService dynamicTaskShardingService;

    @Autowired
    private DynamicTaskProperties dynamicTaskProperties;

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicShardingKeeperTask.class);


    @Override
    public void run() {
        String applicationName = dynamicTaskProperties.getApplicationName();
        // This check throws before the try, so a missing name ends run() without reaching the
        // finally block that deletes the registration.
        Validate.notBlank(applicationName, "严重错误：当前应用系统并未指定系统名(spring.application.name)，调度任务功能将不能正常工作!!");
        String shardingCode = dynamicTaskShardingService.getShardingCode();
        LOGGER.info("register dynamic task sharding：{}", shardingCode);
        try {
            int count = 0;
            // The counter caps the loop at Integer.MAX_VALUE rounds, which at about five seconds
            // per round never ends in practice.
            while (count++ < Integer.MAX_VALUE) {
                //刷新分片节点
                dynamicTaskShardingService.refreshSharding(applicationName, 10000);

                // wait needs this object's monitor, hence the synchronized block; a notify on this
                // instance would end the pause early.
                synchronized (this) {
                    wait(5000);
                }
            }
        } catch (InterruptedException | RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            LOGGER.warn("==== 准备停止DynamicShardingKeeperTask任务");
        } finally {
            // Runs after an interruption or any runtime exception, so this application's sharding
            // entry is removed whenever the loop stops.
            dynamicTaskShardingService.deleteSharding(applicationName);
        }
    }
}
