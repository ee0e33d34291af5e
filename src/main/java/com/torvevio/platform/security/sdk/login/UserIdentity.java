package com.torvevio.platform.security.sdk.login;

/**
 * 当前登录者的身份信息（Authentication.getDetails()的类型），至少包括账号和租户编码
 */
public interface UserIdentity {

  /**
   * 登录账号
   * @return
   */
  String getAccount();

  /**
   * 登录者所属租户编码
   * @return
   */
  String getTenantCode();
}
