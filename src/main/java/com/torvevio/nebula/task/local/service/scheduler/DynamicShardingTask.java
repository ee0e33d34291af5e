/*
 * Runs a dynamic task as a sharded job. It logs the start and hands the whole execution and its
 * logging to DynamicTask.run. Afterwards it releases the sharding task entry for the task's
 * application name, app code and task code.
 */
package com.torvevio.nebula.task.local.service.scheduler;

import com.torvevio.nebula.task.local.service.DynamicTaskShardingService;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerVo;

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
@Component("_DynamicShardingTask")
public class DynamicShardingTask extends DynamicTask {

    @Autowired
    private DynamicTaskShardingService dynamicTaskShardingService;

    /**
     * Kept here as well because the parent's copy is private.
     */
    private DynamicTaskSchedulerVo currentTask;

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicShardingTask.class);

    public DynamicShardingTask(DynamicTaskSchedulerVo currentTask) {
        super(currentTask);
        this.currentTask = currentTask;
    }

    @Override
    public void run() {
        try {
            LOGGER.info("应用程序[{}]租户[{}]分片定时任务[{}]执行...", currentTask.getApplicationName(), currentTask.getAppCode(), currentTask.getTaskCode());
            super.run();
        } catch (Exception e) {
            // DynamicTask.run catches invocation failures itself, so this mostly sees exceptions
            // thrown from the parent's finally block, such as a failing end-log write; they are
            // logged at info level and not rethrown.
            LOGGER.info("应用程序[{}]租户[{}]分片定时任务[{}]执行错误", currentTask.getApplicationName(), currentTask.getAppCode(), currentTask.getTaskCode(), e);
        } finally {
            // Runs whether the parent returned or threw, so the entry is released after every run
            // that got past the constructor.
            dynamicTaskShardingService.deleteShardingTask(currentTask.getApplicationName(), currentTask.getAppCode(), currentTask.getTaskCode());
        }
    }
}
