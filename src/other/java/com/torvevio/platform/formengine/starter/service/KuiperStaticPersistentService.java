package com.torvevio.platform.formengine.starter.service;

import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentProperty;
import com.torvevio.platform.saturn.model.PersistentRelation;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 虚拟定义服务类
 */
public interface KuiperStaticPersistentService {

  /**
   * 查询全部的主数据列表
   * 
   * @return 主数据列表
   */
  List<PersistentClass> findAllPersistentClasses();

  /**
   * 查询所有有效主数据
   * 
   * @return 主数据列表
   */
  List<PersistentClass> findAllMainPersistentClasses();

  /**
   * 条件查询实体模型列表
   * 
   * @param longString
   *          关键词
   * @param pageable
   *          分页对象
   * @return 充血模型分页列表
   */
  Page<PersistentClass> findByConditions(String longString, Pageable pageable);

  /**
   * 根据Java类名称，查询Java类信息
   * 
   * @param name
   *          Java类名称
   * @return 充血模型的信息
   */
  PersistentClass findByPersistentClass(String name);

  /**
   * 根据类名查询该主数据类的主键属性信息
   *
   * @param name
   *          Java类名称
   * @return 主键属性信息
   */
  PersistentProperty findPkPropertyByClass(String name);

  /**
   * 根据虚拟业务实体名称和当前关联字段名称，查询目标的关联虚拟业务实体
   * 
   * @param name
   *          虚拟业务实体名称
   * @return 主数据类信息
   */
  PersistentRelation findByTargetPropertyName(String name, String targetPropertyName);
}
