/*
 * Reads and sets the operator of the current thread through Spring Security's
 * SecurityContextHolder. getUserAccount builds on getPrincipal, and getCurrentUser builds on
 * getUserAccount plus a UserService bean fetched from the application context. setPrincipal writes
 * into the same per-thread context, so the getters called later on that thread see the account it
 * set.
 */
package com.torvevio.platform.rbac.server.util;

import com.torvevio.platform.common.util.ApplicationContextUtils;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;

import java.security.Principal;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 从Spring Security安全上下文中读取（或设定）当前操作者的工具类
 */
public class SecurityUtils {

  /**
   * Only static methods are meant to be used, so even a reflective call to the constructor fails.
   */
  private SecurityUtils() {
    throw new IllegalStateException("工具类不能实例化！");
  }

  /**
   * 当前登录者的凭证，没有登录者时返回null
   * @return
   */
  public static Principal getPrincipal() {
    // Returns the Authentication itself, which is a Principal, or null when nothing has been set
    // on this thread's context.
    return SecurityContextHolder.getContext().getAuthentication();
  }

  /**
   * 在没有登录请求的场景（例如系统初始化过程）中，以指定的账号作为当前线程的操作者
   * @param account 操作者账号
   */
  public static void setPrincipal(String account) {
    // The three-argument token constructor marks the token authenticated, with null credentials
    // and no granted authorities.
    Authentication authentication = new UsernamePasswordAuthenticationToken(account, null, Collections.emptyList());
    SecurityContextHolder.getContext().setAuthentication(authentication);
  }

  /**
   * 当前登录者的账号，没有登录者时返回null
   * @return
   */
  public static String getUserAccount() {
    Principal principal = getPrincipal();
    // For the String principal put in by setPrincipal, getName returns that same account string.
    return principal == null ? null : principal.getName();
  }

  /**
   * 按当前登录者的账号查询得到的用户信息，没有登录者或没有查到该用户时返回null
   * @return
   */
  public static UserVo getCurrentUser() {
    String account = getUserAccount();
    ApplicationContext applicationContext = ApplicationContextUtils.getApplicationContext();
    // A blank account or a context not yet available both end in null before any bean lookup; the
    // UserVo returned is the user module's class, not this package's.
    if (StringUtils.isBlank(account) || applicationContext == null) {
      return null;
    }
    UserService userService = applicationContext.getBean(UserService.class);
    return userService.findByAccount(account);
  }
}
