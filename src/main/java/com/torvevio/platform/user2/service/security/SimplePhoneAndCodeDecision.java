package com.torvevio.platform.user2.service.security;

import com.torvevio.platform.common.util.Aes128Utils;
import com.torvevio.platform.security.sdk.event.DecisionTypes;
import com.torvevio.platform.security.sdk.vo.LoginDetails;
import com.torvevio.platform.user2.sdk.vo.UserVo;

import org.springframework.stereotype.Component;

/**
 * Login by phone, SMS code and image check code; no password is checked.
 */
@Component
public class SimplePhoneAndCodeDecision extends AbstractAuthenticationDecision {

    @Override
    public boolean onAuthenticate(LoginDetails loginDetails){
        String phone = loginDetails.getPhone();
        String tenantCode = loginDetails.getTenantCode();
        /*
         * 先对手机号进行解密操作
         */
        phone = Aes128Utils.decrypt(phone, encryptKey, Aes128Utils.EncodeType.CBC, Aes128Utils.Padding.PKCS_7_PADDING);
        /*
         * 检查账户锁定
         */
        this.checkAccountLock(phone);
        // The lock key uses the decrypted phone, and a failed SMS code increments it.
        // validatePhone accepts any status other than 0.
        UserVo currentUser = this.validatePhone(phone, tenantCode);

        String sessionId = loginDetails.getSessionId();
        /* 校验验证码 */
        String checkCode = loginDetails.getCheckCode();
        // The image check code is checked first (under the session id). The SMS code uses the phone.
        checkCode = Aes128Utils.decrypt(checkCode, encryptKey, Aes128Utils.EncodeType.CBC, Aes128Utils.Padding.PKCS_7_PADDING);
        super.validateCheckCode(sessionId, checkCode);

        String smsVerificationCode = loginDetails.getSmsVerificationCode();
        smsVerificationCode = Aes128Utils.decrypt(smsVerificationCode
                , encryptKey, Aes128Utils.EncodeType.CBC, Aes128Utils.Padding.PKCS_7_PADDING);
        try {
            super.validateSmsVerificationCode(phone, smsVerificationCode);
        } catch (IllegalArgumentException e) {
            this.lockAccount(phone);
            throw e;
        }

        super.perfectLoginDetails(currentUser, loginDetails);
        return true;
    }
    @Override
    public DecisionTypes type() {
        return DecisionTypes.PHONEANDCODE;
    }
}
