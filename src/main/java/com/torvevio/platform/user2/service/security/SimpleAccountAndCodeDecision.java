package com.torvevio.platform.user2.service.security;

import com.torvevio.platform.common.util.Aes128Utils;
import com.torvevio.platform.security.sdk.event.DecisionTypes;
import com.torvevio.platform.security.sdk.vo.LoginDetails;
import com.torvevio.platform.user2.sdk.vo.UserVo;

import org.springframework.stereotype.Component;

/**
 * Login by account, SMS code and image check code; no password is checked.
 */
@Component
public class SimpleAccountAndCodeDecision extends AbstractAuthenticationDecision {

	@Override
	public boolean onAuthenticate(LoginDetails loginDetails) {
		String account = loginDetails.getAccount();
		String tenantCode = loginDetails.getTenantCode();
		/*
		 * 先对账户进行解密操作
		 */
		account = Aes128Utils.decrypt(account, encryptKey, Aes128Utils.EncodeType.CBC, Aes128Utils.Padding.PKCS_7_PADDING);
		/*
		 * 检查账户锁定
		 */
		this.checkAccountLock(account);
		// A failed SMS code calls lockAccount, so it raises the lock count as a wrong password does.
		UserVo currentUser = this.validateAccount(account, tenantCode);

		String sessionId = loginDetails.getSessionId();
		/* 校验验证码 */
		String checkCode = loginDetails.getCheckCode();
		checkCode = Aes128Utils.decrypt(checkCode, encryptKey, Aes128Utils.EncodeType.CBC, Aes128Utils.Padding.PKCS_7_PADDING);
		super.validateCheckCode(sessionId, checkCode);

		String smsVerificationCode = loginDetails.getSmsVerificationCode();
		// The image check code (kept under the session id) must pass before the SMS code (kept
		// under the user's phone) is decrypted.
		smsVerificationCode = Aes128Utils.decrypt(smsVerificationCode, encryptKey, Aes128Utils.EncodeType.CBC, Aes128Utils.Padding.PKCS_7_PADDING);
		try {
			super.validateSmsVerificationCode(currentUser.getPhone(), smsVerificationCode);
		} catch (IllegalArgumentException e) {
			this.lockAccount(account);
			throw e;
		}

		super.perfectLoginDetails(currentUser, loginDetails);
		return true;
	}

	@Override
	public DecisionTypes type() {
		return DecisionTypes.ACCOUNTANDCODE;
	}
}
