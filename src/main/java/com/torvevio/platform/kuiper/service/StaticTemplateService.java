/*
 * Contract for static templates: building one from a template entity with the acting principal,
 * upgrading or merging templates into a named version, and deleting one by key.
 */
package com.torvevio.platform.kuiper.service;


import com.torvevio.platform.kuiper.entity.TemplateEntity;

import java.security.Principal;

/**
 * <p>
 * 静态模板信息服务层接口
 * </p>
 */
public interface StaticTemplateService {public TemplateEntity initStaticTemplate(TemplateEntity template, Principal principal, boolean initVisibilities);



  void deleteById(String templateId);
/**
 * The new version is given as a string, and the boolean chooses whether instances are upgraded as
 * well.
 */
public TemplateEntity upgradeStaticTemplate(String templateId, String newVersion, boolean updateInstance, Principal principal);
public TemplateEntity merge(String refTemplateId, String templateId, String name, String version, Principal principal);
}
