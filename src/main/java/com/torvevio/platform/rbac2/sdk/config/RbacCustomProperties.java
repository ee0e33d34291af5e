/*
 * Binds the settings under the "rbac" prefix to a Spring component, giving defaults of ADMIN for
 * the roles exempt from method-level checks and BASEROLE for the base role code.
 */
package com.torvevio.platform.rbac2.sdk.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 角色权限模块的自定义配置
 */
@Component
@ConfigurationProperties(prefix = "rbac")
public class RbacCustomProperties {

  /**
   * 忽略方法级权限验证的角色（具备管理员性质的角色）
   */
  private String[] ignoreMethodCheckRoles = new String[] {"ADMIN"};

  /**
   * 基础角色编码，新建的用户都会绑定该角色
   */
  private String baseRoleCode = "BASEROLE";

  /**
   * Returns the array itself, so changes to its elements affect the shared settings.
   */
  public String[] getIgnoreMethodCheckRoles() {
    return ignoreMethodCheckRoles;
  }

  public void setIgnoreMethodCheckRoles(String[] ignoreMethodCheckRoles) {
    this.ignoreMethodCheckRoles = ignoreMethodCheckRoles;
  }

  public String getBaseRoleCode() {
    return baseRoleCode;
  }

  public void setBaseRoleCode(String baseRoleCode) {
    this.baseRoleCode = baseRoleCode;
  }
}
