/*
 * Authenticates a login by phone number and SMS code within a tenant. The phone, the SMS code and,
 * for a not-yet-activated user, the password are decrypted with Aes128Utils and the inherited
 * encryptKey before use. The steps run in a fixed order: check the account lock, resolve the user,
 * validate the code, activate the user if needed, then fill the login details with the user's
 * data.
 */
package com.torvevio.platform.user2.service.security;

import com.torvevio.platform.common.util.Aes128Utils;
import com.torvevio.platform.security.sdk.event.DecisionTypes;
import com.torvevio.platform.security.sdk.vo.LoginDetails;
import com.torvevio.platform.user2.sdk.enums.UserStatusEnum;
import com.torvevio.platform.user2.sdk.service.user.UserVoService;
import com.torvevio.platform.user2.sdk.vo.UserVo;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Simple手机+验证码的认证策略
 *
 */
@Component
public class SimplePhoneAndSmsCodeDecision extends AbstractAuthenticationDecision {

    @Autowired
    private UserVoService userService;


    @Override
    public boolean onAuthenticate(LoginDetails loginDetails) {
        String phone = loginDetails.getPhone();
        String tenantCode = loginDetails.getTenantCode();
        String password = loginDetails.getPassword();
        // The decrypted phone replaces the encrypted one, so the lock check, user lookup, code
        // validation and lockAccount all key on the same plain value.
        phone = Aes128Utils.decrypt(phone, encryptKey, Aes128Utils.EncodeType.CBC, Aes128Utils.Padding.PKCS_7_PADDING);

        checkAccountLock(phone);

        UserVo currentUser = super.validatePhone(phone, tenantCode);

        String smsVerificationCode = loginDetails.getSmsVerificationCode();
        smsVerificationCode = Aes128Utils.decrypt(smsVerificationCode, encryptKey, Aes128Utils.EncodeType.CBC, Aes128Utils.Padding.PKCS_7_PADDING);
        try {
            super.validateSmsVerificationCode(phone, smsVerificationCode);
        } catch (IllegalArgumentException e) {
            // A failed SMS code raises the lock count checked above.
            lockAccount(phone);
            // Only IllegalArgumentException leads to lockAccount; any other exception from the
            // validation propagates without touching the lock count.
            throw e;
        }

        // Activation runs only after the SMS code has passed. A blank password makes Validate
        // throw outside the try block, so that failure does not call lockAccount.
        if (currentUser.getUseStatus() == UserStatusEnum.NOT_ACTIVATED.getStatus()) {
            Validate.notBlank(password, "请设置初始密码");
            password = Aes128Utils.decrypt(password, encryptKey, Aes128Utils.EncodeType.CBC, Aes128Utils.Padding.PKCS_7_PADDING);
            userService.active(tenantCode, phone, password);
        }

        perfectLoginDetails(currentUser, loginDetails);
        return true;
    }

    @Override
    public DecisionTypes type() {
        return DecisionTypes.PHONEANDSMSCODE;
    }

}
