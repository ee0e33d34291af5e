/*
 * Login decision kinds, each bound to a fixed integer code, 1 to 7 in declaration order; each
 * AuthenticationDecision reports its kind through type().
 */
package com.torvevio.platform.rbac.security.starter.service.security.authenticate;

/**
 * 用户登录组件的类型
 *
 */
public enum DecisionTypes {
  /**
   * 用户名+密码的方式登录
   */
  USERANDPASSWORD(1),
  /**
   * 用户名+密码+图形验证码的方式登录
   */
  USERANDPASSWORDANDCCODE(2),
  /**
   * 用户名+短信验证码+图形验证码的方式登录
   */
  USERANDCODE(3),
  /**
   * 手机号码+密码的方式登录
   */
  PHONEANDPASSWORD(4),
  /**
   * 手机号码+短信验证码的方式登录
   */
  PHONEANDSMSCODE(5),
  /**
   * 手机号码+短信验证码+图形验证码的方式登录
   */
  PHONEANDCODE(6),
  /**
   * 自定义
   */
  OTHER(7);

  private Integer code;

  DecisionTypes(Integer code) {
    this.code = code;
  }

  /**
   * Returns the boxed code set by the constructor.
   */
  public Integer getCode() {
    return code;
  }
}
