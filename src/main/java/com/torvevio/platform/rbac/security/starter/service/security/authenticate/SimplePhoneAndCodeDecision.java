package com.torvevio.platform.rbac.security.starter.service.security.authenticate;

import com.torvevio.platform.rbac.security.starter.service.security.LoginDetails;
import com.torvevio.platform.user.common.vo.UserVo;

import org.springframework.stereotype.Component;

@Component("simplePhoneAndCodeDecision")
public class SimplePhoneAndCodeDecision extends AbstractAuthenticationDecision {

  /**
   * Phone lookup, then SMS code, then image code, all against one sessionId. The first failure
   * throws, so later checks are skipped and no user is returned.
   */
  @Override
  public UserVo authenticate(LoginDetails loginDetails) {
    // 首先验证手机号信息
    String phone = loginDetails.getPhone();
    UserVo currentUser = validatePhone(phone);
    // 然后验证短信验证码
    String sessionId = loginDetails.getSessionId();
    String smsVerificationCode = loginDetails.getSmsVerificationCode();
    super.validateSmsVerificationCode(sessionId, smsVerificationCode);
    // 然后验证图形校验码信息
    String checkCode = loginDetails.getCheckCode();
    super.validateCheckCode(sessionId, checkCode);

    return currentUser;
  }

  @Override
  public DecisionTypes type() {
    return DecisionTypes.PHONEANDCODE;
  }

}
