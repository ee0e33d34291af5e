/*
 * Contract for managing dynamic scheduled tasks. It covers loading and unloading the tasks of one
 * applicationName and appCode pair, creating, updating and batch-saving definitions, marking them
 * valid or invalid, starting, stopping or running them at once, deleting them, and querying them.
 * The IgnorePrefix variants take appCode or applicationName as explicit arguments, while create
 * and update take an options string that, per their own docs, drives that handling. Batch
 * operations take task ids as a String array.
 */
package com.torvevio.nebula.task.service;

import com.torvevio.nebula.task.dto.DynamicTaskRightNowDto;
import com.torvevio.nebula.task.dto.DynamicTaskSchedulerDto;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerVo;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 动态任务service
 * <p>
 * description：用于针对周期性动态任务进行操作的业务对象，通过该业务对象对定时任务进行匹配的修改或者新增操作， 实现定时任务的自定义配置，而不必要每次都是spring配置文件中进行
 * 
 *
 */
public interface DynamicTaskSchedulerVoService {

  /**
   * Loading and unloading are keyed by applicationName and appCode, the same pair that scopes a
   * task together with its taskCode in the lookup further down.
   */
  void loading(String applicationName, String appCode);

  void unloading(String applicationName, String appCode);

  String preModify();

  /**
   * 此方法会基于options的传入，对appcode、applicationName等内容进行处理
   *
   * @param schedulerVo
   * @param options
   * @return
   */
  DynamicTaskSchedulerVo create(DynamicTaskSchedulerVo schedulerVo, String options);

  /**
   * This overload takes a single validity date and a description, while the next one takes an
   * onlyOnce flag, an execute point and a start and end time instead; both end with an Object
   * varargs of parameters.
   */
  DynamicTaskSchedulerVo createIgnorePrefix(String taskCode, String taskGroup, String appCode, String cornExpression, Date validity, String description,
      Object... parameters);

  /**
   * onlyOnce is an Integer here, not the boolean used by the DynamicTaskService annotation, so
   * callers converting from the annotation must map the flag themselves.
   */
  DynamicTaskSchedulerVo createIgnorePrefix(String taskCode, String applicationName, String appCode, Integer onlyOnce, String executePoint,
      Date startTime, Date endTime, String cornExpression, Object... parameters);

  /**
   * Takes a prepared value object plus an explicit appCode rather than an options string.
   */
  DynamicTaskSchedulerVo createIgnorePrefix(DynamicTaskSchedulerVo schedulerVo, String appCode);

  /**
   * 此方法会基于options的传入，对appcode、applicationName等内容进行处理
   *
   * @param schedulerVo
   * @param options
   * @return
   */
  DynamicTaskSchedulerVo update(DynamicTaskSchedulerVo schedulerVo, String options);

  /**
   * Takes no appCode, unlike the create overload with the same leading arguments.
   */
  DynamicTaskSchedulerVo updateIgnorePrefix(String taskCode, String taskGroup, Date validity, String description, Object... parameters);

  DynamicTaskSchedulerVo updateIgnorePrefix(DynamicTaskSchedulerVo schedulerVo, String appCode);

  /**
   * 批量存储待执行的定时任务，此接口不会处理applicationName、appCode等信息
   *
   * @param schedulerVos
   * @param options
   */
  void save(List<DynamicTaskSchedulerVo> schedulerVos, String options, Integer onlyOnce, String executePoint, String validityPoint);

  /**
   * 批量存储待执行的定时任务，会忽略和屏蔽applicationName、appCode等信息
   *
   * @param schedulerVos
   */
  void saveIgnorePrefix(List<DynamicTaskSchedulerVo> schedulerVos, Integer onlyOnce, String executePoint, String validityPoint);

  /**
   * 使对应的定时任务失效
   * <p>
   * description：对于不需要执行的任务根据这个方法进行任务的取消，使任务失效，对已经执行结束的作业不产生影响
   * 
   * @param ids
   */
  void invalid(String[] ids);

  /**
   * Counterpart of invalid, taking the same array of ids.
   */
  void effective(String[] ids);

  /**
   * 立即启动定时作业（只执行一次）
   * <p>
   * description：立即将一个定时作业启动，启动后无论是否在其他参数中设置onlyOnce，流行为只执行一次的定时器作业
   * 
   * @param ids
   */
  void startRightNowOnce(String[] ids);

  /**
   * 根据dto信息来立即执行当前的dto信息
   *
   * @param dto
   */
  void startByRightNowDto(DynamicTaskRightNowDto dto);

  /**
   * 启动定时作业
   * <p>
   * description：让已经停止的作业继续启动（时间并非是停止的时间点，而是根据corn表达式从现在开始的点进行作业的触发）
   * 
   * @param ids
   */
  void start(String[] ids);

  /**
   * 停止定时作业
   * <p>
   * description：让正在执行的定时作业停止（注意此停止仅限于本地执行的定时作业）
   * 
   * @param ids
   */
  void stop(String[] ids);

  /**
   * 依据主键删除动态定时作业
   * <p>
   * description：删除动态定时作业，并停止该任务（前提是当前定时作业在本地执行了）
   * 
   * @param ids
   */
  void deleteByTaskcodes(String[] ids);

  /**
   * Unlike the id-array operations, this lookup takes the task code together with both scoping
   * values.
   */
  DynamicTaskSchedulerVo findByTaskCodeAndApplicationNameAndAppCode(String taskCode, String applicationName, String appCode);

  /**
   * 根据条件，查询当前定时任务列表
   * <p>
   * description：根据dto中提供的各项参数，找到对应的定时任务信息的列表，包括已经停止或者未被启动的定时任务。 需要注意，此处仅仅从当前节点中的定时任务列表中进行获取
   * 
   * @param pageable
   * @param dto
   * @return
   */
  Page<DynamicTaskSchedulerVo> findByConditions(Pageable pageable, DynamicTaskSchedulerDto dto);
}
