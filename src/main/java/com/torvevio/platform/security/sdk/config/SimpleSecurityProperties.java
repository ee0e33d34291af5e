/*
 * Holds the nebula.security.* settings that Spring Boot binds through the setters. These cover
 * URLs exempt from permission checks, and subsets of those URLs that still get tenant code or app
 * code resolution. They also cover the login and logout endpoints, the redirect targets, the
 * default login type, and the account and roles used when no user is logged in. Only
 * defaultLoginType, loginUrl and logoutUrl have initial values; every other field stays null until
 * configured. DEFAULT_IGNOREURLS is a fixed constant and is never bound from configuration.
 */
package com.torvevio.platform.security.sdk.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 本地安全（登录、登出、忽略权限验证的URL、独立运行身份）的自定义配置
 */
@Component
@ConfigurationProperties(prefix = "nebula.security")
public class SimpleSecurityProperties {

  /**
   * 无论如何配置，都不进行权限验证的URL（校验码、验证码、登录失败页、swagger文档、错误页）
   */
  public static final String[] DEFAULT_IGNOREURLS = new String[] {"/v1/nebula/checkCodes/**", "/v1/nebula/validateCodes/**",
      "/v1/rbac/loginFail", "/error", "/swagger-ui.html", "/doc.html", "/webjars/**", "/swagger-resources/**", "/v2/api-docs"};

  /**
   * 不进行权限验证的URL
   */
  private String[] ignoreUrls;

  /**
   * 在ignoreUrls中，但仍然需要解析租户信息的URL
   */
  private String[] ignoreUrlsButFilterTenantCode;

  /**
   * 在ignoreUrls中，但仍然需要解析应用编码的URL
   */
  private String[] ignoreUrlsButFilterAppCode;

  /**
   * 默认登录类型（登录请求没有传入type时使用），见DecisionTypes
   */
  private Integer defaultLoginType = 1;

  /**
   * 登录请求的处理地址
   */
  private String loginUrl = "/v1/rbac/login";

  /**
   * 登出请求的处理地址
   */
  private String logoutUrl = "/v1/rbac/logout";

  /**
   * 登录页面地址，没有权限时重定向到这里
   */
  private String loginPageUrl;

  /**
   * 登出成功后重定向的地址
   */
  private String logoutSuccessRedirect;

  /**
   * 没有登录者时（例如动态任务），独立运行身份所具备的角色
   */
  private String[] independencyRoles;

  /**
   * 没有登录者时（例如动态任务），独立运行身份的账号
   */
  private String independencyUser;

  /**
   * Returns only the configured array, or null when the property is unset; DEFAULT_IGNOREURLS is
   * not merged in here.
   */
  public String[] getIgnoreUrls() {
    return ignoreUrls;
  }

  /**
   * Spring Boot binding turns a comma-separated property value into this array, one element per
   * entry.
   */
  public void setIgnoreUrls(String[] ignoreUrls) {
    this.ignoreUrls = ignoreUrls;
  }

  /**
   * Null when unset; entries are meant to also appear in ignoreUrls.
   */
  public String[] getIgnoreUrlsButFilterTenantCode() {
    return ignoreUrlsButFilterTenantCode;
  }

  public void setIgnoreUrlsButFilterTenantCode(String[] ignoreUrlsButFilterTenantCode) {
    this.ignoreUrlsButFilterTenantCode = ignoreUrlsButFilterTenantCode;
  }

  public String[] getIgnoreUrlsButFilterAppCode() {
    return ignoreUrlsButFilterAppCode;
  }

  public void setIgnoreUrlsButFilterAppCode(String[] ignoreUrlsButFilterAppCode) {
    this.ignoreUrlsButFilterAppCode = ignoreUrlsButFilterAppCode;
  }

  /**
   * Stays 1 unless the property overrides it.
   */
  public Integer getDefaultLoginType() {
    return defaultLoginType;
  }

  public void setDefaultLoginType(Integer defaultLoginType) {
    this.defaultLoginType = defaultLoginType;
  }

  public String getLoginUrl() {
    return loginUrl;
  }

  /**
   * Replaces the "/v1/rbac/login" default when the property is set.
   */
  public void setLoginUrl(String loginUrl) {
    this.loginUrl = loginUrl;
  }

  public String getLogoutUrl() {
    return logoutUrl;
  }

  public void setLogoutUrl(String logoutUrl) {
    this.logoutUrl = logoutUrl;
  }

  /**
   * Null unless configured, since this field has no initial value.
   */
  public String getLoginPageUrl() {
    return loginPageUrl;
  }

  public void setLoginPageUrl(String loginPageUrl) {
    this.loginPageUrl = loginPageUrl;
  }

  public String getLogoutSuccessRedirect() {
    return logoutSuccessRedirect;
  }

  public void setLogoutSuccessRedirect(String logoutSuccessRedirect) {
    this.logoutSuccessRedirect = logoutSuccessRedirect;
  }

  /**
   * Null when unset, so the no-login identity then has no configured roles.
   */
  public String[] getIndependencyRoles() {
    return independencyRoles;
  }

  public void setIndependencyRoles(String[] independencyRoles) {
    this.independencyRoles = independencyRoles;
  }

  /**
   * Null when unset; the value is a plain account string.
   */
  public String getIndependencyUser() {
    return independencyUser;
  }

  public void setIndependencyUser(String independencyUser) {
    this.independencyUser = independencyUser;
  }
}
