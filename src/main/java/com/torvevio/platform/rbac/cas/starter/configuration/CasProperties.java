/*
 * Holds the CAS server and application addresses, injected through @Value when Spring manages the
 * instance. The server's login and logout URLs default to the server URL plus "/login" or
 * "/logout". The application paths default to "/login/cas" and "/logout". cas.server.url and
 * cas.app.url have no default.
 */
package com.torvevio.platform.rbac.cas.starter.configuration;

import org.springframework.beans.factory.annotation.Value;

/**
 * 统一认证（CAS）服务端与本应用的地址配置
 */
public class CasProperties {

  /**
   * CAS服务端地址（票据校验地址的前缀），例如 http://127.0.0.1:18085/cas
   */
  @Value("${cas.server.url}")
  private String casServerUrl;

  /**
   * CAS服务端的登录页地址
   */
  @Value("${cas.server.login-url:${cas.server.url}/login}")
  private String casServerLoginUrl;

  /**
   * CAS服务端的登出地址
   */
  @Value("${cas.server.logout-url:${cas.server.url}/logout}")
  private String casServerLogoutUrl;

  /**
   * 本应用的外部访问地址，例如 http://127.0.0.1:18082
   */
  @Value("${cas.app.url}")
  private String appServerUrl;

  /**
   * 本应用接收CAS票据（登录）的地址
   */
  @Value("${cas.app.login-url:/login/cas}")
  private String appLoginUrl;

  /**
   * 本应用的登出地址
   */
  @Value("${cas.app.logout-url:/logout}")
  private String appLogoutUrl;

  public String getCasServerUrl() {
    return casServerUrl;
  }

  public String getCasServerLoginUrl() {
    return casServerLoginUrl;
  }

  public String getCasServerLogoutUrl() {
    return casServerLogoutUrl;
  }

  public String getAppServerUrl() {
    return appServerUrl;
  }

  public String getAppLoginUrl() {
    return appLoginUrl;
  }

  public String getAppLogoutUrl() {
    return appLogoutUrl;
  }
}
