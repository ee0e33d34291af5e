/*
 * Runs one activation of a sharded dynamic task. It first applies the executor identity through
 * IndependencySecurity when an implementation is present. It then asks DynamicTaskShardingService
 * whether another sharding node is already running this task, and only if not hands the task to
 * DynamicTaskShardingRequestStrategy. Each prototype instance gets its task descriptor through the
 * constructor.
 */
package com.torvevio.nebula.task.local.service.scheduler;

import com.torvevio.nebula.task.local.service.DynamicTaskShardingService;
import com.torvevio.nebula.task.service.security.IndependencySecurity;
import com.torvevio.nebula.task.service.strategy.DynamicTaskShardingRequestStrategy;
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
@Component("_DynamicShardingActivateTask")
public class DynamicShardingActivateTask implements Runnable {

    @Autowired
    private DynamicTaskShardingRequestStrategy dynamicTaskShardingRequestStrategy;

    @Autowired
    private DynamicTaskShardingService dynamicTaskShardingService;

    @Autowired(required = false)
    private IndependencySecurity independencySecurity;

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicShardingActivateTask.class);

    /**
     * 当前任务实例
     */
    private DynamicTaskSchedulerVo currentTask;

    public DynamicShardingActivateTask(DynamicTaskSchedulerVo currentTask) {
        this.currentTask = currentTask;
    }

    @Override
    public void run() {
        try {
            // The identity is applied before both the sharding check and the request; without an
            // implementation the task still goes ahead, with only a warning.
            if (independencySecurity != null) {
                independencySecurity.independency(currentTask, currentTask.getTaskCode(), currentTask.getAppCode(), currentTask.getApplicationName());
            } else {
                LOGGER.warn("动态任务模块试图找到正确的执行者身份，但是没有发现independencySecurity接口的实现!!");
            }
            Boolean existShardingTask = dynamicTaskShardingService.existShardingTask(currentTask.getApplicationName(), currentTask.getAppCode(), currentTask.getTaskCode());
            // Only an explicit TRUE skips this run; a null answer counts as not running, so the
            // request is still sent.
            if (Boolean.TRUE.equals(existShardingTask)) {
                LOGGER.warn("动态任务[{}],在其他分片节点中正在执行,此次执行将被跳过", currentTask.getTaskCode());
                return;
            }

            dynamicTaskShardingRequestStrategy.doRequest(currentTask);
        } catch (Exception e) {
            // Every exception from identity setup, the sharding check or the request is logged
            // here and not rethrown, so nothing escapes run() to the executor that calls it.
            LOGGER.error(String.format("动态任务[%s],分片节点调用时发生错误", currentTask.getTaskCode()), e);
        }
    }
}
