package com.torvevio.platform.saturn.context.service;

import com.torvevio.platform.saturn.model.PersistentProperty;

/**
 * 静态模型中一般属性信息的服务
 */
public interface PersistentPropertyService {

  /**
   * 查询指定类的主键属性
   *
   * @param className 类的完整名称
   * @return 类不存在或者没有主键时返回null
   */
  PersistentProperty findPrimaryKey(String className);

  /**
   * 按照属性名查询指定类的一般属性（不包括关联属性）
   *
   * @param className 类的完整名称
   * @param propertyName 属性名
   * @return 没有找到时返回null
   */
  PersistentProperty findByPropertyName(String className, String propertyName);
}
