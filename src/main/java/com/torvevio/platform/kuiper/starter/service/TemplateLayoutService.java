/*
 * Stores and loads layout definitions per template, keyed by template id and an Integer layout
 * type. The one-argument lookup returns a Set, while the typed lookup returns a single entity.
 */
package com.torvevio.platform.kuiper.starter.service;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.kuiper.entity.TemplateLayoutEntity;

import java.io.IOException;
import java.util.Set;

/**
 * <p>
 * 布局定义信息服务层接口
 * </p>
 */
public interface TemplateLayoutService {

  /**
   * The layout arrives as a plain Object and the method declares IOException, so saving can fail
   * with an I/O error that callers must handle.
   */
  public TemplateLayoutEntity save(String templateId, Integer layoutType, Object layout) throws IOException;

  public void deleteByTemplateId(String templateId, Integer layoutType);
  public void deleteByTemplateId(String templateId);
  public Set<TemplateLayoutEntity> findByTemplateId(String templateId);
  public TemplateLayoutEntity findByTemplateId(String templateId, Integer layoutType);

  /**
   * 根据模板主键信息加载对应的模板布局定义对应的json信息
   * 
   * @param templateId
   *          模板的主键信息
   * @param layoutType
   *          布局类型
   * @return 影响模板布局定义的json信息
   */
  public JSONObject findDetailsByTemplateId(String templateId, Integer layoutType);
}
