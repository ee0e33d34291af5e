package com.torvevio.platform.formengine.starter.service;

import com.torvevio.platform.formengine.entity.EnvironmentVariableEntity;

import java.util.List;

/**
 * 环境变量管理服务接口
 */
public interface EnvironmentVariableService {

  /**
   * 查询所有环境变量
   * 
   * @return 环境变量列表
   */
  List<EnvironmentVariableEntity> findAll();

  /**
   * 根据Key属查询环境变量
   * 
   * @param key
   *          Key属性
   * @return 环境变量实体
   */
  EnvironmentVariableEntity findByKey(String key);

  /**
   * 根据ID查询环境变量
   * 
   * @param id
   *          环境变量的ID
   * @return 环境变量实体
   */
  EnvironmentVariableEntity findById(String id);

  /**
   * 保存环境变量
   * 
   * @param environmentVariable
   *          环境变量的实体类
   * @return 保存后的环境变量
   */
  EnvironmentVariableEntity save(EnvironmentVariableEntity environmentVariable);

  /**
   * 删除环境变量
   * 
   * @param id
   *          环境变量的Id
   */
  void delete(String id);

}
