package com.torvevio.platform.core.service;

import com.torvevio.platform.saturn.model.PersistentClass;

/**
 * 静态（JPA实体）模型的描述信息查询服务
 */
public interface NebulaStaticPersistentService {

  /**
   * 按实体类的完整类名查询其模型描述（类名和各个属性），不是JPA实体时返回null
   *
   * @param persistentClassName 完整类名
   * @return 模型描述
   */
  PersistentClass findByPersistentClass(String persistentClassName);
}
