/*
 * Enumerates the login types, each bound to a fixed integer code from 1 to 7 that getCode()
 * returns.
 */
package com.torvevio.platform.security.sdk.event;

/**
 * 登陆类型
 * 
 *
 */
public enum DecisionTypes {

  /** 账号和密码登陆 */
  ACCOUNTANDPASSWORD(1),
  /** 账号、密码和验证码登陆 */
  ACCOUNTANDPASSWORDANDCCODE(2),
  /** 账号和验证码登陆 */
  ACCOUNTANDCODE(3),
  /** 手机号码和密码登陆 */
  PHONEANDPASSWORD(4),
  /** 手机号码和短信验证码登陆 */
  PHONEANDSMSCODE(5),
  /** 手机号码和验证码登陆 */
  PHONEANDCODE(6),
  /** 扩展性 */
  OTHER(7);

  /**
   * Set only by the constructor and never changed afterwards.
   */
  private Integer code;

  private DecisionTypes(Integer code) {
    this.code = code;
  }

  public Integer getCode() {
    return this.code;
  }
}
