/*
 * Long-running consumer that decides which application and tenant pairs this node manages. It
 * takes (applicationName, appCode) pairs from a blocking queue and skips pairs it already holds.
 * For each new pair it tries a Redis mutex, and if it gets the lock it schedules a
 * DynamicLoadingSchedulerTask on the loading scheduler every 30 seconds. It records that
 * schedule's future under the pair's key. When the loop ends, the finally block undoes all of
 * this.
 */
package com.torvevio.platform.task.local.service.scheduler;

import com.torvevio.platform.common.service.redis.RedisMutexService;
import com.torvevio.platform.task.local.configuration.DynamicTaskProperties;
import com.torvevio.platform.task.service.DynamicTaskSchedulerVoService;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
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
 * 动态定时任务主维护任务
 *
 */
@Component("_DynamicMasterKeeperTask")
@Scope(value="prototype")
@Lazy
public class DynamicMasterKeeperTask implements Runnable {

    /**
     * Queue of (applicationName, appCode) pairs; left is the application name, right the tenant
     * code.
     */
    private BlockingQueue<Pair<String, String>> taskQueue;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private RedisMutexService redisMutexService;
    @Autowired
    @Qualifier("platform_dynamicTaskLoadingThreadScheduler")
    private ThreadPoolTaskScheduler dynamicTaskLoadingThreadScheduler;
    @Autowired
    private DynamicTaskProperties dynamicTaskProperties;
    @Autowired
    private DynamicTaskSchedulerVoService dynamicTaskSchedulerVoService;

    /**
     * Pairs this node holds, keyed as applicationName_appCode and mapped to their loader's future;
     * only run reads or writes it.
     */
    private Map<String,ScheduledFuture<?>> preemptedKeyMapping = Maps.newHashMap();

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicMasterKeeperTask.class);
    public DynamicMasterKeeperTask(BlockingQueue<Pair<String, String>> taskQueue) {
       this.taskQueue = taskQueue;
    }

    @Override
    public void run() {
        try {
            int count = 0;
            while (count++ < Integer.MAX_VALUE){
                // Blocks until a pair arrives; interruption here ends the loop through the
                // InterruptedException handler.
                Pair<String, String> info = taskQueue.take();
                String applicationName = info.getLeft();
                String appCode = info.getRight();
                // For example, application crm and tenant A01 give the key crm_A01.
                String key = StringUtils.join(applicationName, "_", appCode);
                // A pair already held is ignored, so repeated queue entries never start a second
                // loader.
                if(preemptedKeyMapping.get(key) != null){
                    continue;
                }
                String dynamicTaskLockKey = StringUtils.join(key,"_",this.dynamicTaskProperties.getDynamicTaskLockKey());
                // The lock key adds the configured suffix to the pair key, so nodes contend per
                // application and tenant; only the winner schedules loading.
                if(this.redisMutexService.tryLock(dynamicTaskLockKey, TimeUnit.SECONDS, 10)){
                    DynamicLoadingSchedulerTask dynamicLoadingSchedulerTask =
                            applicationContext.getBean(DynamicLoadingSchedulerTask.class, appCode, applicationName);
                    // Fires at seconds 0 and 30 of every minute.
                    CronTrigger cronTrigger = new CronTrigger("0/30 * * * * ? ");
                    ScheduledFuture<?> scheduledFuture =
                            dynamicTaskLoadingThreadScheduler.schedule(dynamicLoadingSchedulerTask, cronTrigger);
                    this.preemptedKeyMapping.put(key,scheduledFuture);
                }  else{
                    LOGGER.warn("当前应用并没有获取到指定appCode[{}]的动态任务独占操作权，不能进行这部分动态任务的周期性状态扫描", appCode);
                }
            }
        } catch (InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
            LOGGER.warn("==== 准备停止DynamicTaskMasterKeeperTask任务");
        } finally {
            // On any exit, every loader this node started is cancelled, its tasks unloaded and its lock released.
            Collection<ScheduledFuture<?>> scheduledFutures = this.preemptedKeyMapping.values();
            if(!CollectionUtils.isEmpty(scheduledFutures)) {
                for (ScheduledFuture<?> scheduledFuture : scheduledFutures) {
                    // cancel(true) also interrupts a loader that is running at that moment.
                    scheduledFuture.cancel(true);
                }
            }
            Set<String> keys = this.preemptedKeyMapping.keySet();
            for(String key: keys) {
                // Splits the key at its first underscore back into application name and tenant,
                // e.g. crm_A01 gives crm and A01.
                this.dynamicTaskSchedulerVoService.unloading(StringUtils.substringBefore(key, "_"), StringUtils.substringAfter(key, "_"));
                // Rebuilds the same lock key that was used in tryLock, so the matching mutex is
                // released.
                key = StringUtils.join(key, "_", this.dynamicTaskProperties.getDynamicTaskLockKey());
                this.redisMutexService.unlock(key);
            }
        }
    }
}
