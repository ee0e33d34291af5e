/*
 * Binds maintainer accounts to templates and reads the bound maintainers back as sets keyed by
 * template id.
 */
package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.TemplateMaintainerEntity;

import java.security.Principal;
import java.util.Set;

/**
 * <p>
 * 模板的管理者信息服务层接口
 * </p>
 */
public interface TemplateMaintainerService {

  /**
   * This overload identifies the template by code and takes two arrays, ids and accounts, plus the
   * acting principal.
   */
  public void binding(String code, String[] maintainerIds, String[] maintainerAccounts, Principal principal);

  /**
   * 将指定模板的维护者设定为给定的账号（原有的维护者解除绑定）
   */
  public void binding(String templateId, String[] accounts);

  public Set<TemplateMaintainerEntity> findByTemplateId(String templateId);

  public Set<TemplateMaintainerEntity> findDetailsByTemplateId(String templateId);
}
