package com.torvevio.platform.saturn.context.service;

import com.torvevio.platform.saturn.model.PersistentRelation;

/**
 * 静态模型中关联属性信息的服务
 */
public interface PersistentRelationService {

  /**
   * 按照属性名查询指定类的关联属性
   *
   * @param className 类的完整名称
   * @param propertyName 关联属性名
   * @return 没有找到时返回null
   */
  PersistentRelation findByPropertyName(String className, String propertyName);

  /**
   * 查询指定类的关联属性（propertyName）在被关联的类中的反向关联，即被关联的类中指回className的那个关联属性。
   * 关联设定了mappedBy时，以mappedBy指定的属性为准
   *
   * @param className 类的完整名称
   * @param propertyName className中的关联属性名
   * @return 没有找到时返回null
   */
  PersistentRelation findByTargetPropertyName(String className, String propertyName);
}
