package com.torvevio.platform.kuiper.starter.service;

import java.security.Principal;

/**
 * <p>
 * 模板的管理者信息服务层接口
 * </p>
 */
public interface TemplateMaintainerService {

  /**
   * Roles are given by id and user groups by code. Both are arrays.
   */
  public void binding(String templateId, String[] roleIds, String[] userGroupCodes, Principal principal);
}
