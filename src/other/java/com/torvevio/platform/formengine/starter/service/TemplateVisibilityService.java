/*
 * Manages template visibilities. It builds them for a static template from a persistent class or
 * for a dynamic template, saves static ones onto a dynamic template, and upgrades a dynamic
 * template's set against the latest static set. It also deletes visibilities and looks them up by
 * template id, visibility name and layout type.
 */
package com.torvevio.platform.formengine.starter.service;

import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.entity.TemplateVisibilityEntity;
import com.torvevio.platform.saturn.model.PersistentClass;

import java.util.Set;

public interface TemplateVisibilityService {

  /**
   * Takes the dynamic template and the static visibilities to save against it, and returns the
   * resulting set.
   */
  public Set<TemplateVisibilityEntity> save(TemplateEntity dynamicTemplate, Set<TemplateVisibilityEntity> staticTemplateVisibilities);

  /**
   * Static initialisation needs only the template id and the persistent class, not a template
   * entity.
   */
  public Set<TemplateVisibilityEntity> initStaticTemplateVisibilities(String templateId, PersistentClass persistentClass);

  public Set<TemplateVisibilityEntity> initDynamicTemplateVisibilities(TemplateEntity dynamicTemplate);

  /**
   *  为指定的模板信息，提取对应的动态视图信息列表
   * @param dynamicTemplateId
   *          动态的模板主键
   * @param latestStaticTemplateVisiblity
   *          最新的静态视图信息列表
   * @return 动态的视图信息列表
   */
  public Set<TemplateVisibilityEntity> upgrade(String dynamicTemplateId,Set<TemplateVisibilityEntity> latestStaticTemplateVisiblity);

  public void deleteByTemplateId(String templateId);

  /**
   * Name lookups return a single entity rather than a set, both here and in the layout-type
   * variant below.
   */
  public TemplateVisibilityEntity findByTemplateIdAndVisibilityName(String templateId, String visibilityName);

  public Set<TemplateVisibilityEntity> findDetailsByTemplateId(String templateId);

  public Set<TemplateVisibilityEntity> findDetailsByTemplateIdAndLayoutType(String templateId, Integer layoutType);

  public TemplateVisibilityEntity findDetailsByTemplateIdAndVisibilityNameAndLayoutType(String templateId, String visibilityName, Integer layoutType);

}
