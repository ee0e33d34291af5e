package com.torvevio.platform.rbac.security.starter.service.security.authenticate;

import com.torvevio.platform.rbac.security.starter.service.security.LoginDetails;
import com.torvevio.platform.user.common.vo.UserVo;

/**
 * 系统多种登录方式的扩展接口
 *
 */
public interface AuthenticationDecision {

  /**
   * 用户无法找到的消息
   */
  static final String ERROR_USER = "没有发现指定的用户，或者用户已经被禁用，也可能是密码已经失效！！";

  /**
   * 短信验证码错误
   */
  static final String ERROR_SMS_CODE = "用户输入的验证码错误，或已失效，请检查（重发）！！";

  /**
   * 图形校验码错误
   */
  static final String ERROR_CHECK_CODE = "用户输入的图形校验码错误，或已失效，请检查！！";

  /**
   * 登录决策主方法
   *
   * @param loginDetails loginDetails对象，登录详细信息
   * @return 返回用户信息，UserVo对象
   */
  UserVo authenticate(LoginDetails loginDetails);

  /**
   * 登录决策的类型
   *
   * @return 登录决策的类型
   */
  DecisionTypes type();
}
