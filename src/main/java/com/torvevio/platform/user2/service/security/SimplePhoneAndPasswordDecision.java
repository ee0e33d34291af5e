/*
 * Authenticates a login by phone number and password within a tenant. It passes the three values
 * from the login details to the inherited validatePhoneAndPassword and hands the user it returns
 * to perfectLoginDetails, which fills the same login details object.
 */
package com.torvevio.platform.user2.service.security;

import com.torvevio.platform.security.sdk.event.DecisionTypes;
import com.torvevio.platform.security.sdk.vo.LoginDetails;
import com.torvevio.platform.user2.sdk.vo.UserVo;

import org.springframework.stereotype.Component;

/**
 * Simple手机+密码的认证策略
 *
 */
@Component
public class SimplePhoneAndPasswordDecision extends AbstractAuthenticationDecision {

    @Override
    public boolean onAuthenticate(LoginDetails loginDetails) {
        String phone = loginDetails.getPhone();
        String inputPassword = loginDetails.getPassword();
        String tenantCode = loginDetails.getTenantCode();

        UserVo currentUser = super.validatePhoneAndPassword(phone, inputPassword, tenantCode);
        perfectLoginDetails(currentUser, loginDetails);
        // There is no false path: whenever the method returns, it returns true.
        return true;
    }

    @Override
    public DecisionTypes type() {
        return DecisionTypes.PHONEANDPASSWORD;
    }
}
