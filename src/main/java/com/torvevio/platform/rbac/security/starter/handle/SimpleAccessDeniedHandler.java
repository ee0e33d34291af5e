/*
 * Answers security failures with a ResponseModel body instead of Spring's default handling.
 * commence covers requests with no valid authentication and reports code E601, while handle covers
 * users who lack permission and reports E602. Both paths build the model the same way: they stamp
 * the current time in milliseconds, attach an IllegalAccessException with the message, set
 * SecurityConfig's login page URL as data, and pass the model to writeResponse from HandleOutPut.
 */
package com.torvevio.platform.rbac.security.starter.handle;

import com.torvevio.platform.common.controller.model.ResponseCode;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.rbac.security.starter.configuration.SecurityConfig;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.access.AccessDeniedHandler;

/**
 * 基于 Spring 提供的两个接口，统一输出未登录与无权访问时的响应
 */
public class SimpleAccessDeniedHandler
    implements
    AuthenticationEntryPoint,
    AccessDeniedHandler,
    InitializingBean,
    HandleOutPut {
  private static final String SESSION_USER_MISS = "用户已失效或未登录!";
  private static final String SESSION_DENIED = "用户无权访问该功能!";
  /**
   * May be null; both handlers then send an empty string as the redirect data instead of failing.
   */
  private SecurityConfig securityConfig;

  public SimpleAccessDeniedHandler(SecurityConfig securityConfig) {
    this.securityConfig = securityConfig;
  }

  @Override
  public void commence(HttpServletRequest request,
                       HttpServletResponse response,
                       AuthenticationException authException)
      throws IOException, ServletException {
    ResponseModel result = new ResponseModel(
        new Date().getTime(),
        null,
        ResponseCode.E601,
        new IllegalAccessException(SESSION_USER_MISS));
    String deniedRedirect = securityConfig == null ? "" : securityConfig.getLoginPageUrl();
    result.setData(deniedRedirect);
    writeResponse(response, result);
  }

  /**
   * Performs no checks after property injection; the constructor alone sets up the handler.
   */
  @Override
  public void afterPropertiesSet() throws Exception {
  }

  @Override
  public void handle(HttpServletRequest request,
                     HttpServletResponse response,
                     AccessDeniedException accessDeniedException)
      throws IOException, ServletException {
    ResponseModel result = new ResponseModel(
        new Date().getTime(),
        null,
        ResponseCode.E602,
        new IllegalAccessException(SESSION_DENIED));
    // Same redirect data as commence, so permission failures also carry the login page URL, not
    // only missing sessions.
    String deniedRedirect = securityConfig == null ? "" : securityConfig.getLoginPageUrl();
    result.setData(deniedRedirect);
    writeResponse(response, result);
  }

}
