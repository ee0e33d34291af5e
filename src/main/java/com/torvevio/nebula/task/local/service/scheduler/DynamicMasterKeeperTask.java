/*
 * Keeps this node competing for a Redis lock per (application name, appCode) pair. While it holds
 * a lock, it runs a loader on a cron schedule and publishes this node as master. run() moves pairs
 * from the shared queue into a local list, then on every pass tries each pair's lock. Winning
 * starts a loader once and refreshes the master record; losing cancels any loader this node
 * started and unloads that appCode's tasks. The static map of started loaders is shared by all
 * instances in the JVM, and the finally block cancels, unloads and unlocks everything in it before
 * clearing it.
 */
package com.torvevio.nebula.task.local.service.scheduler;

import com.torvevio.platform.common.service.redis.RedisMutexService;
import com.torvevio.platform.common.util.IpUtils;
import com.torvevio.nebula.task.local.configuration.DynamicTaskProperties;
import com.torvevio.nebula.task.service.DynamicTaskSchedulerVoService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 动态任务主节点保活的实现方法
 */
@Component("_DynamicMasterKeeperTask")
@Scope("prototype")
@Lazy
public class DynamicMasterKeeperTask implements Runnable {

    /**
     * Each element is a pair of (applicationName, appCode).
     */
    private BlockingQueue<Pair<String, String>> taskQueue;

    /**
     * Used to create a new prototype DynamicLoadingSchedulerTask for each key won, passing appCode
     * first and applicationName second as constructor arguments.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Supplies tryLock and unlock for the per-key lock and setMCode for the master record.
     */
    @Autowired
    private RedisMutexService redisMutexService;

    /**
     * Runs the cron-triggered loaders; the futures it returns are what preemptedKeyMapping holds.
     */
    @Autowired
    @Qualifier("platform_dynamicTaskLoadingThreadScheduler")
    private ThreadPoolTaskScheduler dynamicTaskLoadingThreadScheduler;

    @Autowired
    @Qualifier("nebula_dynamicTaskScheduler")
    private ThreadPoolTaskScheduler threadPoolTaskScheduler;

    /**
     * Supplies the application name that run() requires before doing anything else.
     */
    @Autowired
    private DynamicTaskProperties dynamicTaskProperties;

    /**
     * Its unloading(applicationName, appCode) is called when a key is lost and for every held key
     * during cleanup.
     */
    @Autowired
    private DynamicTaskSchedulerVoService dynamicTaskSchedulerVoService;

    /**
     * 用来记录当前应用节点执行的所有根任务的调度器，如果调度器被取消，则该内容将被清空
     */
    private static volatile Map<String, ScheduledFuture<?>> preemptedKeyMapping = Maps.newLinkedHashMap();

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicMasterKeeperTask.class);

    /**
     * 定义一个构造方法，以便于能够将队列传递过来
     *
     * @param taskQueue 任务队列
     */
    public DynamicMasterKeeperTask(BlockingQueue<Pair<String, String>> taskQueue) {
        // run() only polls this queue and never adds to it, so new pairs come from whoever else
        // holds the queue.
        this.taskQueue = taskQueue;
    }

    @Override
    public void run() {

        String currentApplicationName = dynamicTaskProperties.getApplicationName();
        // These checks sit before the try, so a missing name or IP ends run() with an exception
        // before any lock is taken or the shared map is touched.
        Validate.notBlank(currentApplicationName, "严重错误：当前应用系统并未指定系统名(spring.application.name)，调度任务功能将不能正常工作!!");
        String internalIp = IpUtils.findInternalIp();
        Validate.notBlank(internalIp, "严重错误：当前应用系统没有任何内网IP，调度任务功能将不能正常工作!!");

        // The process name, IP and application name together describe this node in the master
        // record.
        RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();

        // 当前线程的所属JVM进程
        String processName = runtimeBean.getName();
        // 与redis一致进行同步操作的目标对象
        DynamicNode dynamicNode = new DynamicNode();
        // These values stay fixed for the whole run; the node's JSON is written as the master
        // value on every pass where a lock is held.
        dynamicNode.setApplicationName(currentApplicationName);
        dynamicNode.setInternalIp(internalIp);
        dynamicNode.setProcessName(processName);

        try {
            int count = 0;
            //该列表用以记录当前任务曾经接收并尝试抢占过的应用名与appCode
            List<Pair<String, String>> allDynamicTaskLockInfos = Lists.newArrayList();

            //count很大，以至于事实上这是一个死循环
            while (count++ < Integer.MAX_VALUE) {
                // The one-second poll sets the loop period. Every known pair is retried about once
                // a second even when nothing new arrives.
                Pair<String, String> infoItem = taskQueue.poll(1, TimeUnit.SECONDS);
                // A null result means the poll timed out, but the known pairs are still retried
                // below.
                if (infoItem != null) {
                    String applicationName = infoItem.getLeft();
                    String appCode = infoItem.getRight();
                    boolean matched = false;

                    // Pairs already seen are not added twice, so each pair is contended for only
                    // once per loop.
                    for (Pair<String, String> info : allDynamicTaskLockInfos) {
                        String applicationNameItem = info.getLeft();
                        String appCodeItem = info.getRight();
                        // StringUtils.equals treats two nulls as equal, so pairs with null parts
                        // are still recognised as duplicates.
                        if (StringUtils.equals(applicationNameItem, applicationName) && StringUtils.equals(appCodeItem, appCode)) {
                            matched = true;
                            break;
                        }
                    }
                    LOGGER.debug("目前 applicationName = {} , appCodeItem = {} 的任务运行请求，在本节点的匹配情况是：{}", applicationName, appCode, matched);
                    if (!matched) {
                        // The list only grows: a pair whose lock is lost stays here, so this node
                        // keeps competing for it on later passes.
                        allDynamicTaskLockInfos.add(infoItem);
                    }
                }


                for (Pair<String, String> info : allDynamicTaskLockInfos) {
                    String applicationName = info.getLeft();
                    String appCode = info.getRight();
                    // For example, "app1" and "c1" give key "app1:c1" and lock key
                    // "app1:c1_REDIS_LOCK_KEY_DYNAMICTASK". The cleanup in finally builds the same
                    // lock key and must stay in step.
                    String key = StringUtils.join(new String[]{applicationName, ":", appCode});
                    String dynamicTaskLockKey = StringUtils.join(new String[]{key, "_", "REDIS_LOCK_KEY_DYNAMICTASK"});
                    // This result, checked once per pair per pass, decides whether this node
                    // starts or keeps the loader, or stops it.
                    if (redisMutexService.tryLock(dynamicTaskLockKey, TimeUnit.SECONDS, 10)) {
                        // Holding the lock again on later loops does not start a second loader for
                        // the same key.
                        if (preemptedKeyMapping.get(key) == null) {
                            // A prototype bean with arguments yields a fresh loader, so each won
                            // key gets its own instance.
                            DynamicLoadingSchedulerTask dynamicLoadingSchedulerTask = applicationContext.getBean(DynamicLoadingSchedulerTask.class, appCode, applicationName);
                            LOGGER.debug("针对appCode[{}:{}]的动态任务扫描器启动========", applicationName, appCode);
                            // The loader fires at seconds 0 and 30 of every minute.
                            CronTrigger cronTrigger = new CronTrigger("0/30 * * * * ? ");
                            ScheduledFuture<?> scheduledFuture = dynamicTaskLoadingThreadScheduler.schedule(dynamicLoadingSchedulerTask, cronTrigger);
                            // Storing the future under the key lets later passes see that the
                            // loader is running, and lets a lost lock or shutdown cancel it.
                            preemptedKeyMapping.put(key, scheduledFuture);
                        }
                        //在这里将当前的节点数据登记为一个master管理节点，因为他已经获得了调度任务的锁定
                        String mapName = "REDIS_KEY_DYNAMICTASK_NODE_MASTER";
                        // For key "app1:c1" this writes entry
                        // "app1:c1_REDIS_KEY_DYNAMICTASK_NODE_MASTER" into the map named
                        // "REDIS_KEY_DYNAMICTASK_NODE_MASTER".
                        String dynamicTaskMasterNodeKey = StringUtils.join(new String[]{key, "_", "REDIS_KEY_DYNAMICTASK_NODE_MASTER"});
                        String dynamicTaskMasterNodeValue = dynamicNode.toString();
                        // The master record lives for 30 * 1000 = 30000 ms and is refreshed on
                        // every loop while the lock is held.
                        redisMutexService.setMCode(mapName, dynamicTaskMasterNodeKey, dynamicTaskMasterNodeValue, 30 * 1000);
                    } else {
                        // 如果当前任务没有能够抢占到任务调度工作的执行权，且本节点还在执行该任务的调度，则应该把当前正在运行的内容关闭掉
                        if (preemptedKeyMapping.get(key) != null) {
                            LOGGER.debug("当前应用并没有获取到指定appCode[{}:{}]的动态任务独占操作权，针对appCode[{}:{}]的动态任务调度工作停止 ========", applicationName, appCode);
                            ScheduledFuture<?> scheduledFuture = preemptedKeyMapping.get(key);
                            // Passing true interrupts a loader run that is in progress instead of
                            // letting it finish.
                            scheduledFuture.cancel(true);
                            // Removing the key lets a later win on this lock start a fresh loader.
                            preemptedKeyMapping.remove(key);
                            // Only this application's and appCode's tasks stop here; the shared
                            // scheduler keeps running the tasks of the other appCodes.
                            dynamicTaskSchedulerVoService.unloading(applicationName, appCode);
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            // poll throws this when the thread is interrupted, which ends the loop; other runtime
            // exceptions skip this handler, run the finally block, and then propagate.
            LOGGER.error(e.getMessage(), e);
            LOGGER.warn("==== 准备停止DynamicTaskMasterKeeperTask任务");
        } finally {
            // 将所有已经发布好的任务队列清除掉
            Collection<ScheduledFuture<?>> scheduledFutures = preemptedKeyMapping.values();
            if (!CollectionUtils.isEmpty(scheduledFutures)) {
                for (ScheduledFuture<?> scheduledFuture : scheduledFutures) {
                    // Cancelling does not remove entries, so the keys are still available for the
                    // unloading and unlocking below.
                    scheduledFuture.cancel(true);
                }
            }

            Set<String> keys = preemptedKeyMapping.keySet();
            for (String key : keys) {
                // The key is split at its first colon, so "app1:c1" unloads application "app1",
                // appCode "c1".
                dynamicTaskSchedulerVoService.unloading(StringUtils.substringBefore(key, ":"), StringUtils.substringAfter(key, ":"));
                String lockKey = StringUtils.join(new String[]{key, "_", "REDIS_LOCK_KEY_DYNAMICTASK"});
                // The lock key is rebuilt with the same pattern used when locking, so both places
                // must build it the same way.
                redisMutexService.unlock(lockKey);
            }
            // Clearing the static map empties it for every instance in this JVM, not only this
            // one.
            preemptedKeyMapping.clear();
        }
    }
}
