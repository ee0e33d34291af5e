package com.torvevio.platform.saturn.context.service;

import com.torvevio.platform.saturn.model.PersistentClass;

import java.util.List;
import java.util.Map;

/**
 * 静态模型中持久化类信息的服务
 */
public interface PersistentClassService {

  /**
   * 以给定的映射（类完整名称 - 类描述）替换当前所有的持久化类信息
   *
   * @param persistentClassMapping 扫描得到的全部持久化类信息
   */
  void refreshAllPersistent(Map<String, PersistentClass> persistentClassMapping);

  /**
   * 按照类的完整名称查询持久化类信息
   *
   * @param className 类的完整名称
   * @return 没有找到时返回null
   */
  PersistentClass queryByClassName(String className);

  /**
   * 查询所有的持久化类信息
   *
   * @return 没有任何信息时返回空集合
   */
  List<PersistentClass> queryAllClasses();

  /**
   * 判断指定的类是否是一个表单主模型（带有formInstanceId属性的模型）
   *
   * @param className 类的完整名称
   * @return 是主模型返回true，否则（包括类不存在）返回false
   */
  boolean isFormInstancePersistent(String className);
}
