package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemEntity;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentRelation;

/**
 * <p>
 * 模板组件实体信息管理的服务层接口
 * </p>
 */
public interface TemplateItemService {

  /**
   * 根据实体类的信息，初始化静态模板的组件实体定义信息
   * 
   * @param template
   *          模板定义
   * @param group
   *          组件分组信息定义
   * @param parent
   *          上级关联关系
   * @param parentEntityClass
   *          上级实体
   * @return 影响关联实体产生对应的组件信息
   */
  public TemplateItemEntity initStaticItems(TemplateEntity parentTemplate, TemplateGroupEntity parentGroup, PersistentRelation parentRelation, PersistentClass persistentClass);

  /**
   * 为指定的静态组件，生成对应的自定义组件信息
   * 
   * @param staticTemplateItem
   *          静态组件信息
   * @param dynamicTemplate
   *          目标模板信息
   * @param dynamicTemplateGroup
   *          目标分组信息
   * @param relativeId
   *          指定相对关联主键
   * @return 自定义的组件信息
   */
  public TemplateItemEntity initDynamicItems(TemplateItemEntity item, TemplateEntity parentTemplate, TemplateGroupEntity parentGroup, String parentTableName);

  /**
   * 按照指定的组件主键，提取对应的组件详细信息
   * 
   * @param itemId
   *          组件主键
   * @return 对应的组件信息
   */
  public TemplateItemEntity findDetailsById(String templateItemId);

  /**
   * 按照指定的组件主键，提取提取对应的父类组件信息
   * 
   * @param itemId
   *          组件主键
   * @return 父类组件信息
   */
  public TemplateItemEntity findParentById(String templateItemId);
}
