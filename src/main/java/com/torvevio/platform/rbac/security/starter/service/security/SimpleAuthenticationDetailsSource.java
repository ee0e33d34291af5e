/*
 * Makes each web login carry a fresh LoginDetails built from the request, the details type that
 * SimpleAuthenticationProvider casts to and reads the login type from.
 */
package com.torvevio.platform.rbac.security.starter.service.security;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * 请求属性插入器信息重写
 */
public class SimpleAuthenticationDetailsSource
    implements AuthenticationDetailsSource<HttpServletRequest, WebAuthenticationDetails> {
  @Override
  public WebAuthenticationDetails buildDetails(HttpServletRequest context) {
    return new LoginDetails(context);
  }

}
