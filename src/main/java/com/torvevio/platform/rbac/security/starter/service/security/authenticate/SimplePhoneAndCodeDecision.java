package com.torvevio.platform.rbac.security.starter.service.security.authenticate;

import com.torvevio.platform.rbac.security.starter.service.security.LoginDetails;
import com.torvevio.platform.user.common.vo.UserVo;

import org.springframework.stereotype.Component;

@Component("simplePhoneAndCodeDecision")
public class SimplePhoneAndCodeDecision extends AbstractAuthenticationDecision {

  /**
   * Phone lookup, then image code, then SMS code, all against one sessionId. The first failure
   * throws, so later checks are skipped and no user is returned.
   */
  @Override
  public UserVo authenticate(LoginDetails loginDetails) {
    // 首先验证手机号信息
    String phone = loginDetails.getPhone();
    UserVo currentUser = validatePhone(phone);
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
    return DecisionTypes.PHONEANDCODE;
  }

}
