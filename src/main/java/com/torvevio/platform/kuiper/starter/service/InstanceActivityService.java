package com.torvevio.platform.kuiper.starter.service;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import java.util.List;

import com.torvevio.platform.kuiper.entity.InstanceActivityEntity;

import java.security.Principal;
import java.util.Set;

/**
 * 实例流程操作管理
 */
public interface InstanceActivityService {

  /**
   * 新增实例流程操作管理
   * 
   * @param instanceActivity
   *          实例流程操作实体
   * @return 返回实例流程操作实体
   */
  public InstanceActivityEntity create(InstanceActivityEntity activity, String account);

  /**
   * 新增实例流程操作管理对象
   * 
   * @param instanceId
   *          实例管理ID
   * @param activityCode
   *          操作人编号
   * @param activityResult
   *          执行操作结果
   * @param lastFlag
   *          是否是最后一个操作动作
   * @return 返回实例流程操作实体
   */


  /**
   * 更新实例流程操作中的操作人信息
   * 
   * @param instanceActivityId
   *          实例流程操作Id
   * @param principal
   *          操作人信息
   * @return 返回实例流程操作实体
   */
  public InstanceActivityEntity updateModifyer(String activityId, String account);

  /**
   * 通过正确的实例流程操作Id查询对应实体
   * 
   * @param id
   *          实例流程操作Id
   * @return 包含日志和结构化数据的实例流程操作的实体
   */
  InstanceActivityEntity findDetailsById(String id);

  /**
   * 通过正确的流程实例编号查询关联所有流程实例操作
   * 
   * @param instanceId
   *          流程实例编号
   * @return 流程实例操作的列表
   */
  Set<InstanceActivityEntity> findDetailsByInstanceId(String instanceId);

  /**
   * 通过正确的流程实例编号查询关联所有流程实例操作
   * 
   * @param instanceId
   *          流程实例编号
   * @return 流程实例操作的列表
   */
  Set<InstanceActivityEntity> findByInstanceId(String instanceId);

  /**
   * 通过正确的流程实例操作Id查询对应实体
   * 
   * @param id
   *          实例流程操作Id
   * @return 实例流程操作实体
   */
  InstanceActivityEntity findById(String id);
public InstanceActivityEntity create(String taskCode, String instanceId, String visibilityName, String account);
public void updateTemplate(List<InstanceActivityEntity> activities, TemplateEntity template);
public InstanceActivityEntity findByTaskCode(String taskCode);
public InstanceActivityEntity findByInstanceIdAndTaskCode(String instanceId, String taskCode);
public Set<InstanceActivityEntity> findByInstanceIdAndVisibility(String instanceId, String visibility);
public String findIdByMaxCreateTime(String instanceId);
}
