package com.torvevio.platform.rbac.security.starter.service.security.authenticate;

import com.torvevio.platform.rbac.security.starter.service.security.LoginDetails;
import com.torvevio.platform.user.common.vo.UserVo;

import org.springframework.stereotype.Component;

@Component("simpleUserAndCodeDecision")
public class SimpleUserAndCodeDecision extends AbstractAuthenticationDecision {

  /**
   * Account lookup, then image code, then SMS code, sharing one sessionId. Any failure throws
   * before the next check, and the user returns only after all three pass.
   */
  @Override
  public UserVo authenticate(LoginDetails loginDetails) {
    // 首先验证用户名信息
    String username = loginDetails.getUsername();
    UserVo currentUser = validateUserName(username);
    // 然后验证图形校验码信息
    String sessionId = loginDetails.getSessionId();
    String checkCode = loginDetails.getCheckCode();
    super.validateCheckCode(sessionId, checkCode);
    // 然后验证短信验证码
    String smsVerificationCode = loginDetails.getSmsVerificationCode();
    super.validateSmsVerificationCode(sessionId, smsVerificationCode);
    return currentUser;
  }

  @Override
  public DecisionTypes type() {
    return DecisionTypes.USERANDCODE;
  }

}
