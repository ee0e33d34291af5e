/*
 * Static string constants for the security SDK; the private constructor blocks instantiation.
 */
package com.torvevio.platform.security.sdk.constant;

public class Constants {

  private Constants() {
    throw new IllegalStateException("静态变量类不能实例化！");
  }
  /** 系统默认匿名访问角色名 */
  public static final String ANONYMOUS = "ANONYMOUS";
  
  /**
   * Format pattern: String.format with account "u1" gives lock:login:account:u1.
   */
  public static final String LOGIN_ACCOUNT_LOCK = "lock:login:account:%s";
}
