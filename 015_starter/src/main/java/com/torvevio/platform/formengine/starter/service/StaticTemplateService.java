package com.torvevio.platform.formengine.starter.service;

import com.torvevio.platform.formengine.entity.TemplateEntity;

import java.security.Principal;

/**
 * <p>
 * 静态模板信息服务层接口
 * </p>
 */
public interface StaticTemplateService {

  TemplateEntity initStaticTemplate(TemplateEntity template, Principal principal, boolean copy);

  /**
   * The template is named by id, not passed as an entity. The target version is given as a String.
   */
  TemplateEntity upgradeStaticTemplate(String templateId, String version, Principal principal);

  void deleteById(String templateId);
}
