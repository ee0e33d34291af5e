package com.torvevio.nebula.task.service;

import com.torvevio.nebula.task.dto.DynamicTaskSchedulerLogDto;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerLogVo;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 切片任务执行轨迹service
 * <p>
 * description：对动态任务生物周期中的主要状态转移节点的描述，通过该业务对象可以查看动态任务的执行轨迹
 * 
 *
 */
public interface DynamicTaskSchedulerLogVoService {

  /**
   * 创建任务执行轨迹信息
   *
   * @param schedulerLogVo
   * @return
   */
  DynamicTaskSchedulerLogVo create(DynamicTaskSchedulerLogVo schedulerLogVo);

  /**
   * Unlike create, this may also update an existing trace entry. Callers that must not overwrite a
   * record should call create instead.
   */
  DynamicTaskSchedulerLogVo createOrModify(DynamicTaskSchedulerLogVo schedulerLogVo);

  /**
   * 根据主键删除任务执行轨迹信息
   *
   * @param id
   */
  void deleteById(String id);

  /**
   * 根据任务信息删除任务执行轨迹信息
   *
   * @param dynamicTaskId
   */
  void deleteByDynamicTaskId(String dynamicTaskId);

  /**
   * 根据条件查询任务执行轨迹信息
   *
   * @param pageable
   * @param dto
   * @return
   */
  Page<DynamicTaskSchedulerLogVo> findByConditions(Pageable pageable, DynamicTaskSchedulerLogDto dto);

  /**
   * 根据主键查询任务执行轨迹信息
   *
   * @param id
   * @return
   */
  DynamicTaskSchedulerLogVo findById(String id);
}
