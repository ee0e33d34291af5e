package com.torvevio.nebula.task.service.strategy;

import com.torvevio.nebula.task.vo.DynamicTaskSchedulerVo;

/**
 * 定时任务分片请求转发策略
 * <p>
 * description：多节点部署环境中，负责处理动态任务是如何将任务传递到对应的节点中，是通过rest服务，还是封装的redis的方式等
 * 
 *
 */
public interface DynamicTaskShardingRequestStrategy {

  /**
   * 处理分片请求转发策略，使用一个统一的转发方式，告诉此时的节点，这个定时任务在哪台设备中执行
   * 
   * @param taskScheduler
   *          需要转发执行的定时任务
   */
  void doRequest(DynamicTaskSchedulerVo taskScheduler);

}
