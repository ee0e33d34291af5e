/*
 * Builds login details with no HTTP request: the parent receives a null address and session, the
 * six given values are set through setters, and the SMS and check codes stay null.
 */
package com.torvevio.platform.security.sdk.vo;

/**
 * 没有http请求时（例如动态任务以独立身份运行时）使用的登录明细
 */
public class DefaultLoginDetails extends LoginDetails {

  private static final long serialVersionUID = 4561617309418796372L;

  public DefaultLoginDetails(Integer type, String tenantCode, String account, String password, String phone, String username) {
    super(null, null);
    this.setType(type);
    this.setTenantCode(tenantCode);
    this.setAccount(account);
    this.setPassword(password);
    this.setPhone(phone);
    this.setUsername(username);
  }
}
