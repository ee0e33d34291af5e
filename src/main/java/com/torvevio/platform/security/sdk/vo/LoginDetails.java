/*
 * Reads login fields from the request parameters of the same names and falls back to the context
 * tenant code when none is given. Through getAccount and getTenantCode it also serves as the
 * caller's UserIdentity. Public setters let later steps overwrite or complete any field.
 */
package com.torvevio.platform.security.sdk.vo;

import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.security.sdk.login.UserIdentity;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * 登录请求的明细信息：登录类型、租户、账号、密码、手机号、短信验证码和图形校验码，
 * 由登录请求的同名参数构建；认证策略验证通过后，再以系统中的用户信息补全。
 */
public class LoginDetails extends WebAuthenticationDetails implements UserIdentity {

  private static final long serialVersionUID = -3287040127416564137L;

  /** 登录类型，见DecisionTypes */
  private Integer type;
  /** 租户编码 */
  private String tenantCode;
  /** 账号 */
  private String account;
  /** 密码 */
  private String password;
  /** 手机号 */
  private String phone;
  /** 用户姓名 */
  private String username;
  /** 短信验证码 */
  private String smsVerificationCode;
  /** 图形校验码 */
  private String checkCode;

  public LoginDetails(HttpServletRequest request) {
    super(request);
    String typeValue = request.getParameter("type");
    // A missing or blank type becomes null; otherwise the value is trimmed and then parsed, so " 2
    // " gives 2, and a non-numeric value such as "abc" throws NumberFormatException, which aborts
    // construction.
    this.type = StringUtils.isBlank(typeValue) ? null : Integer.valueOf(typeValue.trim());
    this.tenantCode = request.getParameter("tenantCode");
    // 没有传入租户编码时，使用当前请求上下文中的（或默认的）租户编码
    if (StringUtils.isBlank(this.tenantCode)) {
      this.tenantCode = TenantUtils.getTenantCode();
    }
    // These parameters are copied as sent, without trimming, and any parameter that is absent
    // stays null.
    this.account = request.getParameter("account");
    this.password = request.getParameter("password");
    this.phone = request.getParameter("phone");
    this.username = request.getParameter("username");
    this.smsVerificationCode = request.getParameter("smsVerificationCode");
    this.checkCode = request.getParameter("checkCode");
  }

  /**
   * 非http请求（例如定时任务）构建登录明细时使用
   */
  protected LoginDetails(String remoteAddress, String sessionId) {
    // Every login field starts null here, so subclasses must set what they need through the
    // setters.
    super(remoteAddress, sessionId);
  }

  public Integer getType() {
    return type;
  }

  public void setType(Integer type) {
    this.type = type;
  }

  /**
   * Returns the request value or the context fallback, or whatever a setter put there later.
   */
  @Override
  public String getTenantCode() {
    return tenantCode;
  }

  public void setTenantCode(String tenantCode) {
    this.tenantCode = tenantCode;
  }

  /**
   * Returns the raw account parameter unless a setter has replaced it.
   */
  @Override
  public String getAccount() {
    return account;
  }

  public void setAccount(String account) {
    this.account = account;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getSmsVerificationCode() {
    return smsVerificationCode;
  }

  public void setSmsVerificationCode(String smsVerificationCode) {
    this.smsVerificationCode = smsVerificationCode;
  }

  public String getCheckCode() {
    return checkCode;
  }

  public void setCheckCode(String checkCode) {
    this.checkCode = checkCode;
  }

  /**
   * 不输出密码和验证码
   */
  @Override
  public String toString() {
    // The parent's toString adds the remote address and session id; the password, SMS code and
    // check code are left out.
    return "LoginDetails [type=" + type + ", tenantCode=" + tenantCode + ", account=" + account + ", phone=" + phone
        + ", username=" + username + ", " + super.toString() + "]";
  }
}
