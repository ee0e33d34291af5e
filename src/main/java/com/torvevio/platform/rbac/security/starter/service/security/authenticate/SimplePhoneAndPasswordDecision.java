/*
 * Authenticates by phone number and password through the shared checks, which throw on the first
 * failure rather than returning null.
 */
package com.torvevio.platform.rbac.security.starter.service.security.authenticate;

import com.torvevio.platform.rbac.security.starter.service.security.LoginDetails;
import com.torvevio.platform.user.common.vo.UserVo;

import org.springframework.stereotype.Component;

@Component("simplePhoneAndPasswordDecision")
public class SimplePhoneAndPasswordDecision extends AbstractAuthenticationDecision {

  /**
   * 手机号 + 密码
   */
  @Override
  public UserVo authenticate(LoginDetails loginDetails) {
    // A blank password is rejected before the phone number is looked up.
    return super.validatePhoneAndPassword(loginDetails.getPhone(), loginDetails.getPassword());
  }

  @Override
  public DecisionTypes type() {
    return DecisionTypes.PHONEANDPASSWORD;
  }

}
