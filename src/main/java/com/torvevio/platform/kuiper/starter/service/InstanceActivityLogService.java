package com.torvevio.platform.kuiper.starter.service;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.kuiper.entity.InstanceActivityLogEntity;

import java.util.Set;

/**
 * 流程实例任务日志服务
 */
public interface InstanceActivityLogService {

  /**
   * 新增流程实例操作日志记录
   * 
   * @param instanceActivityLog
   *          操作日志记录实体
   * @return 保存后的操作日志记录实体
   */
  public InstanceActivityLogEntity create(InstanceActivityLogEntity instanceActivityLog, JSONObject log);

  /**
   * 根据操作任务id，查询对应的日志列表
   * 
   * @param instanceActivityId
   *          流程实例任务Id
   * @return 对应日志的列表
   */
  Set<InstanceActivityLogEntity> findDetailsByInstanceActivity(String instanceActivityId);

  /**
   * 根据日志记录的Id，查询日志的详细信息
   * 
   * @param id
   *          日志Id
   * @return 日志的详细信息
   */
  public InstanceActivityLogEntity findDetailsById(String instanceActivityLogId);

  /**
   * 根据日志Id，查询日志的内容
   * 
   * @param id
   *          日志的Id
   * @return 日志内容的JSON对象
   */
  public JSONObject findContentById(String instanceActivityLogId);

  /**
   * 通过正确的流程实例编号查询最新一条的操作日志Id
   * 
   * @param instanceId
   *          流程实例编号
   * @return 流程实例最新一条操作日志Id
   */
  String findTopByInstanceId(String instanceId);

  /**
   * 恢复前校验
   * 
   * @param id
   *          流程实例操作日志Id
   */
  public void validateRecoveryByInstanceActivityLogId(String instanceActivityLogId);

  /**
   * 根据流程操作日志Id，恢复到日志内容
   * 
   * @param id
   *          流程操作日志Id
   * @return 日志内容
   */
  public JSONObject recoveryByInstanceActivityLogId(String instanceActivityLogId);

  /**
   * 恢复前校验
   * 
   * @param instanceActivityId
   *          流程实例操作任务Id
   */
  public void validateRecoveryByInstanceActivityId(String targetInstanceActivityId) throws Exception;

  /**
   * 根据流程操作任务Id，恢复最新的日志内容
   * 
   * @param instanceActivityId
   *          流程实例操作任务Id
   * @return 日志内容
   */
  public JSONObject recoveryByInstanceActivityId(String targetInstanceActivityId);

}
