package com.torvevio.platform.security.sdk.event;

import com.torvevio.platform.security.sdk.vo.LoginDetails;

import org.springframework.security.core.Authentication;

/**
 * 登陆成功或者登陆失败后的监听器
 *
 */
public interface AuthenticatedEventListener {
  
  /**
   * 登陆成功后的事件监听
   * 
   * @param details
   * @param authentication
   */
  void onAuthenticationSuccess(LoginDetails details, Authentication authentication);

  /**
   * 登陆失败后的事件监听
   * 
   * @param details
   */
  void onAuthenticationFailed(LoginDetails details);
}
