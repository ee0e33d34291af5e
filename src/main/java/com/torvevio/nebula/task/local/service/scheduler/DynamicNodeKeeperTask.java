/*
 * Registers this JVM as a live node in a Redis map and keeps that entry alive while the thread
 * runs. The run method builds a node record from the configured application name, an internal IP
 * and the JVM runtime name, then rewrites it every five seconds with a ten second lifetime. The
 * loop ends when the wait is interrupted or a runtime exception escapes, and the entry is removed
 * from the map when the loop stops.
 */
package com.torvevio.nebula.task.local.service.scheduler;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.service.redis.RedisMutexService;
import com.torvevio.platform.common.util.IpUtils;
import com.torvevio.nebula.task.local.configuration.DynamicTaskProperties;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 当前应用节点在redis中的维持
 */
@Component("_DynamicNodeKeeperTask")
@Scope("prototype")
@Lazy
public class DynamicNodeKeeperTask implements Runnable {

    @Autowired
    private RedisMutexService redisMutexService;

    @Autowired
    private DynamicTaskProperties dynamicTaskProperties;

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicNodeKeeperTask.class);

    @Override
    public void run() {
        String applicationName = dynamicTaskProperties.getApplicationName();
        // Both checks run before the try block, so a blank value throws before anything is written
        // to Redis and the removal in finally never runs.
        Validate.notBlank(applicationName, "严重错误：当前应用系统并未指定系统名(spring.application.name)，调度任务功能将不能正常工作!!");

        String internalIp = IpUtils.findInternalIp();
        Validate.notBlank(internalIp, "严重错误：当前应用系统没有任何内网IP，调度任务功能将不能正常工作!!");

        RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();

        // 当前线程的所属JVM进程
        String processName = runtimeBean.getName();

        // 与redis一致进行同步操作的目标对象
        DynamicNode dynamicNode = new DynamicNode();
        dynamicNode.setApplicationName(applicationName);
        dynamicNode.setInternalIp(internalIp);
        dynamicNode.setProcessName(processName);

        // For example, "app1" gives the map name "app1:REDIS_KEY_DYNAMICTASK_NODE".
        String mapName = StringUtils.join(applicationName, ":", "REDIS_KEY_DYNAMICTASK_NODE");
        // The key and value are computed once, so every refresh and the final removal address the
        // same map entry.
        String mapKey = dynamicNode.toString();
        String mapValue = JSONObject.toJSONString(dynamicNode);

        LOGGER.info("register dynamic task node：{}", mapValue);
        try {
            int count = 0;
            // The counter caps the loop at Integer.MAX_VALUE passes, which at five seconds a pass
            // is effectively endless.
            while (count++ < Integer.MAX_VALUE) {
                // The entry lives for 10000 ms and is refreshed every 5000 ms, so one late refresh
                // does not make the node disappear.
                redisMutexService.setMCode(mapName, mapKey, mapValue, 10 * 1000);
                //暂停5秒
                synchronized (this) {
                    // Waiting on this object instead of sleeping lets a notify on the same object
                    // end the pause early. An interrupt ends the loop.
                    wait(5 * 1000);
                }
            }
        } catch (InterruptedException | RuntimeException e) {
            // The exception is logged, not rethrown, so run returns normally once the finally
            // block has removed the entry.
            LOGGER.error(e.getMessage(), e);
            LOGGER.warn("==== 准备停止DynamicNodeKeeperTask任务");
        } finally {
            //如果当前任务结束了，则需要在redis中将该节点撤销掉，避免出现僵尸的数据内容
            redisMutexService.removeMCode(mapName, mapKey);
        }
    }
}
