package com.torvevio.nebula.task.service;

import com.torvevio.nebula.task.vo.DynamicTaskParamVo;

import java.util.List;

/**
 * 周期性动态任务依赖参数service
 * <p>
 * description：对方法或类依赖、参数的具体描述信息，每个动态任务中可以有多个任务参数
 * 
 *
 */
public interface DynamicTaskParamVoService {

  /**
   * 根据周期性动态任务的主键id，获取该动态任务对应的若干依赖信息
   * <p>
   * description：方法或类的依赖，或方法中参数的具体数据值，不同的任务方法，其参数的具体值不同，通过周期性动态任务 的主键id进行参数的查询，并得到该周期性动态任务对应的所有参数列表
   * 
   * @param dynamicTaskId
   * @return
   */
  public List<DynamicTaskParamVo> findByDynamicTask(String dynamicTaskId);

  /**
   * 根据周期性动态任务的主键id，获取该动态任务对应的若干依赖信息(临时信息)
   * <p>
   * description：方法或类的依赖，或方法中参数的具体数据值，不同的任务方法，其参数的具体值不同，通过周期性动态任务 的主键id进行参数的查询，并得到该周期性动态任务对应的所有参数列表
   * 
   * @param dynamicTaskId
   * @return
   */
  public List<DynamicTaskParamVo> findTemporaryByDynamicTask(String dynamicTaskId);

}
