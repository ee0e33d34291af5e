package com.torvevio.nebula.task.local.log;

import org.springframework.data.elasticsearch.repository.ElasticsearchRepository;

/**
 * 动态任务调度时的日志仓库
 *
 */
public interface DynamicTaskSchedulerLogRepository extends ElasticsearchRepository<DynamicTaskSchedulerLog, String> {

    /**
     * 根据触发该任务的动态任务id，删除执行的日志信息
     *
     * @param dynamicTaskId 触发该任务的动态任务的id
     */
    void deleteByDynamicTaskId(String dynamicTaskId);
}
