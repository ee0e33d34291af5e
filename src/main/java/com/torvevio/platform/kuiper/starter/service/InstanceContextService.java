package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.InstanceContextEntity;

import java.util.List;

/**
 * 实例上下文管理
 */
public interface InstanceContextService {

  /**
   * 批量保存上下文管理
   * 
   * @param instanceId
   *          流程实例Id
   * @param instanceContexts
   *          流程实例上下文集合
   * @return 实例上下文集合
   */
  List<InstanceContextEntity> save(String instanceId, List<InstanceContextEntity> instanceContexts);

  /**
   * 根据流程实例Id，查询流程实例上下文管理集合
   * 
   * @param instanceId
   *          流程实例Id
   * @return 实例上下文集合
   */
  List<InstanceContextEntity> findByInstanceId(String instanceId);

  /**
   * 根据流程实例Id和实例上下文名称，查询相关实体
   * 
   * @param instanceId
   *          流程实例Id
   * @param name
   *          流程实例上下文名称
   * @return 实例上下文
   */
  InstanceContextEntity findByInstanceIdAndName(String instanceId, String name);

  /**
   * 根据流程实例Id和实例上下文名称，删除流程实例上下文管理对象
   *
   * @param instanceId
   *          流程实例Id
   * @param name
   *          流程实例上下文名称
   */
  void deleteByInstanceIdAndName(String instanceId, String name);
}
