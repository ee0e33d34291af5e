/*
 * Shared checks that login decisions chain to build an authenticated UserVo. Each check uses
 * commons-lang3 Validate, so a failure throws with the given message and stops the caller's
 * sequence. Password checks resolve an active user by account or phone, then compare the raw input
 * with the stored encoded password. Code checks return nothing and only throw on a mismatch.
 */
package com.torvevio.platform.rbac.security.starter.service.security.authenticate;

import com.torvevio.platform.rbac.server.service.ccode.CheckCodeService;
import com.torvevio.platform.security.sdk.service.vcode.ValidateCodeService;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.crypto.password.PasswordEncoder;

public abstract class AbstractAuthenticationDecision implements AuthenticationDecision {

  /**
   * 日志代码
   */
  protected static final String LOG_SUBSYSTEM = "login";

  @Autowired
  @Qualifier("passwordEncoder")
  @Lazy
  private PasswordEncoder passwordEncoder;
  @Autowired
  private UserService userService;
  @Autowired
  private ValidateCodeService validateCodeService;
  @Autowired
  private CheckCodeService checkCodeService;

  protected UserVo validateUserNameAndPassword(String userName, String inputPassword) {
    Validate.notBlank(inputPassword, "密码信息必须填写！！");
    // 校验用户名
    UserVo currentUser = validateUserName(userName);

    // 判断密码是否相同
    String currentPassword = currentUser.getPassword();
    // matches takes the raw input first and the stored encoded value second.
    Validate.isTrue(passwordEncoder.matches(inputPassword, currentPassword), ERROR_USER);
    return currentUser;
  }

  protected UserVo validatePhoneAndPassword(String phone, String inputPassword) {
    Validate.notBlank(inputPassword, "密码信息必须填写！！");
    // 校验手机号码
    UserVo currentUser = validatePhone(phone);

    // 判断密码是否相同
    String currentPassword = currentUser.getPassword();
    Validate.isTrue(passwordEncoder.matches(inputPassword, currentPassword), ERROR_USER);
    return currentUser;
  }

  protected UserVo validateUserName(String userName) {
    Validate.notBlank(userName, "用户名信息必须填写！！");
    // 根据用户名信息，查找用户信息
    UserVo currentUser = userService.findByAccount(userName);
    Validate.notNull(currentUser, ERROR_USER);
    // Only a use status of 1 passes; any other value fails with the same message as an unknown
    // user.
    Validate.isTrue(currentUser.getUseStatus() == 1, ERROR_USER);
    return currentUser;
  }

  protected UserVo validatePhone(String phone) {
    // Unlike validateUserName, a blank phone fails with ERROR_USER, not a field-specific message.
    Validate.notBlank(phone, ERROR_USER);
    // 根据手机号码，查找用户信息
    UserVo currentUser = userService.findByPhone(phone);
    Validate.notNull(currentUser, ERROR_USER);
    Validate.isTrue(currentUser.getUseStatus() == 1, ERROR_USER);
    return currentUser;
  }

  protected void validateSmsVerificationCode(String sessionId, String smsVerificationCode) {
    Validate.notBlank(sessionId, ERROR_USER);
    Validate.notBlank(smsVerificationCode, "用户必须输入收到的短信验证码信息！！");
    // The match is keyed by the session id and the fixed subsystem name login.
    boolean isMatch = validateCodeService.match(sessionId, LOG_SUBSYSTEM, smsVerificationCode);
    Validate.isTrue(isMatch, ERROR_SMS_CODE);
  }

  protected void validateCheckCode(String sessionId, String checkCode) {
    Validate.notBlank(sessionId, ERROR_USER);
    Validate.notBlank(checkCode, "用户必须输入校验码，一般它以图片的方式呈现给用户！！");
    // The image code is matched by session id alone, without a subsystem.
    boolean isMatch = checkCodeService.match(sessionId, checkCode);
    Validate.isTrue(isMatch, ERROR_CHECK_CODE);
  }

}
