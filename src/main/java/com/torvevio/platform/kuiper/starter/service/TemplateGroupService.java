package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentRelation;

/**
 * <p>
 * 模板组件分组信息服务层接口
 * </p>
 */
public interface TemplateGroupService {

  /**
   * 根据实体类的信息，初始化静态模板的组件分组定义信息
   * 
   * @param template
   *          模板定义
   * @param relation
   *          实体关联关系定义
   * @param entityClass
   *          初始化的分组信息
   * @return 影响关联实体产生对应的分组信息，可为空
   */
  public TemplateGroupEntity initStaticGroups(TemplateEntity parentTemplate, PersistentRelation parentRelation, PersistentClass persistentClass);

  /**
   * Builds a group for the dynamic template from an existing static group. Unlike
   * initStaticGroups, it takes no relation or entity class.
   */
  public TemplateGroupEntity initDynamicGroups( TemplateGroupEntity templateGroup, TemplateEntity parentTemplate);

  /**
   * 按照指定的分组主键，提取对应的父类分组信息
   * 
   * @param groupId
   *          分组主键
   * @return 父类模板分组信息
   */
  public TemplateGroupEntity findParentById(String templateGroupId);
}
