/*
 * Captures the login form fields from the request at construction, next to the remote address and
 * session id that WebAuthenticationDetails records, and exposes them read-only to the
 * authentication decisions.
 */
package com.torvevio.platform.rbac.security.starter.service.security;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * 登录请求的明细信息：登录类型、用户名（账号）、密码、手机号、短信验证码和图形校验码，
 * 由登录请求的同名参数构建
 */
public class LoginDetails extends WebAuthenticationDetails {

  private static final long serialVersionUID = 6873240957624015421L;

  /** 登录类型，见DecisionTypes */
  private Integer type;
  /** 用户名（账号） */
  private String username;
  /** 密码 */
  private String password;
  /** 手机号 */
  private String phone;
  /** 短信验证码 */
  private String smsVerificationCode;
  /** 图形校验码 */
  private String checkCode;

  public LoginDetails(HttpServletRequest request) {
    super(request);
    String typeValue = request.getParameter("type");
    // Blank or missing gives null. Otherwise the trimmed value must be an integer: ' 2 ' gives 2,
    // while 'abc' throws NumberFormatException out of the constructor.
    this.type = StringUtils.isBlank(typeValue) ? null : Integer.valueOf(typeValue.trim());
    // These parameters are stored as sent, untrimmed, and are null when absent.
    this.username = request.getParameter("username");
    this.password = request.getParameter("password");
    this.phone = request.getParameter("phone");
    this.smsVerificationCode = request.getParameter("smsVerificationCode");
    this.checkCode = request.getParameter("checkCode");
  }

  public Integer getType() {
    return type;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getPhone() {
    return phone;
  }

  public String getSmsVerificationCode() {
    return smsVerificationCode;
  }

  public String getCheckCode() {
    return checkCode;
  }

  /**
   * 不输出密码和验证码
   */
  @Override
  public String toString() {
    // The SMS code is left out too, and the parent's text is appended at the end.
    return "LoginDetails [type=" + type + ", username=" + username + ", phone=" + phone + ", " + super.toString() + "]";
  }
}
