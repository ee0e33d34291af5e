/*
 * Authenticates by phone number, then by the SMS code bound to the login request's session. A
 * failed step throws and stops the rest.
 */
package com.torvevio.platform.rbac.security.starter.service.security.authenticate;

import com.torvevio.platform.rbac.security.starter.service.security.LoginDetails;
import com.torvevio.platform.user.common.vo.UserVo;

import org.springframework.stereotype.Component;

@Component("simplePhoneAndSmsCodeDecision")
public class SimplePhoneAndSmsCodeDecision extends AbstractAuthenticationDecision {

  /**
   * 手机号，然后是与会话绑定的短信验证码
   */
  @Override
  public UserVo authenticate(LoginDetails loginDetails) {
    UserVo currentUser = validatePhone(loginDetails.getPhone());
    // Runs only after the phone check passes. A request without a session has a null session id,
    // which fails the blank check.
    super.validateSmsVerificationCode(loginDetails.getSessionId(), loginDetails.getSmsVerificationCode());
    return currentUser;
  }

  @Override
  public DecisionTypes type() {
    return DecisionTypes.PHONEANDSMSCODE;
  }

}
