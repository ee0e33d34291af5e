package com.torvevio.platform.rbac2.sdk.constant;

/**
 * @description 当前spi下所有的常量
 */
public class Constants {
  /**
   * 角色编码前缀：JS
   */
  public static final String ROLE_CODE_PREFIX = "JS";

  /**
   * 用户未认证，springsecurity返回的匿名用户，code是anonymousUser
   */
  public static final String ANONYMOUS_USER = "anonymousUser";

  /**
   * 权限添加时默认的排序索引
   */
  public static final int DEFAULT_COMPETENCE_SORT_INDEX = 100;
}
