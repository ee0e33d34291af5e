/*
 * Account, password and image check code login. The shared account-and-password check runs first,
 * then the decrypted check code is matched against the session id, and on success LoginDetails is
 * filled from the stored user.
 */
package com.torvevio.platform.user2.service.security;

import com.torvevio.platform.common.util.Aes128Utils;
import com.torvevio.platform.security.sdk.event.DecisionTypes;
import com.torvevio.platform.security.sdk.vo.LoginDetails;
import com.torvevio.platform.user2.sdk.vo.UserVo;

import org.springframework.stereotype.Component;

@Component
public class SimpleAccountAndPasswordAndCCodeDecision extends AbstractAuthenticationDecision {
	@Override
	public boolean onAuthenticate(LoginDetails loginDetails) {
		String account = loginDetails.getAccount();
		String inputPassword = loginDetails.getPassword();
		String tenantCode = loginDetails.getTenantCode();

		// Throws on a locked, missing or disabled account or a wrong password, so the check code
		// is examined only afterwards; a wrong check code does not raise the lock counter.
		UserVo currentUser = super.validateAccountAndPassword(account, inputPassword, tenantCode);

		/* 校验验证码 */
		String checkCode = loginDetails.getCheckCode();
		checkCode = Aes128Utils.decrypt(checkCode, encryptKey, Aes128Utils.EncodeType.CBC, Aes128Utils.Padding.PKCS_7_PADDING);
		String sessionId = loginDetails.getSessionId();
		super.validateCheckCode(sessionId, checkCode);

		super.perfectLoginDetails(currentUser, loginDetails);
		return true;
	}

	@Override
	public DecisionTypes type() {
		return DecisionTypes.ACCOUNTANDPASSWORDANDCCODE;
	}
}
