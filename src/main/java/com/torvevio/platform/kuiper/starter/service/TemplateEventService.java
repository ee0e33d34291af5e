package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.TemplateEventEntity;

import java.util.List;
import java.util.Set;

/**
 * 引擎中客户端绑定事件对应接口
 * 
 *
 */
public interface TemplateEventService {

  /**
   * 
   * 按照指定的控件，保存事件相关的关键信息
   * 
   * @param templateId
   * @param events
   */
  public void save(String templateId, List<TemplateEventEntity> eventEntityVos);

  /**
   * Description 模板升级时候最新的模板事件
   * @param templateId
   * @param events
   * @return java.util.Set<com.torvevio.platform.kuiper.entity.TemplateEventEntity>
   */
  public Set<TemplateEventEntity> upgrade(String templateId, List<TemplateEventEntity> templateEvents);

  /**
   * 按照指定的模板主键，删除整个模板的事件对照表
   * 
   * @param templateId
   *          模板主键
   */
  public void deleteByTemplateId(String templateId);

  /**
   * 
   * 按照指定的模板主键，提取已存模板列表
   * 
   * @param templateId
   *          模板信息主键
   * @return 影响模板列表
   */
  public List<TemplateEventEntity> findByTemplateId(String templateId);

  /**
   * 根据事件信息实体的ID获取一个详细的事件实体信息
   * 
   * @param eventId
   *          组价事件的主键信息
   * @return 组件事件实体信息
   */
  public TemplateEventEntity findDetailById(String id);

  /**
   * 
   * 按照指定的模板主键，提取已存模板的详细列表
   * 
   * @param templateId
   *          模板信息主键
   * @return 影响模板的详细列表
   */
  public Set<TemplateEventEntity> findDetailsByTemplateId(String templateId);

}
