/*
 * Account and password login. After an early blank check on the password, the shared helper
 * decrypts, checks the lock and matches the password, then LoginDetails is filled from the stored
 * user.
 */
package com.torvevio.platform.user2.service.security;

import com.torvevio.platform.security.sdk.event.DecisionTypes;
import com.torvevio.platform.security.sdk.vo.LoginDetails;
import com.torvevio.platform.user2.sdk.vo.UserVo;

import org.apache.commons.lang3.Validate;
import org.springframework.stereotype.Component;

@Component
public class SimpleAccountAndPasswordDecision extends AbstractAuthenticationDecision {

	@Override
	public boolean onAuthenticate(LoginDetails loginDetails) {
		String account = loginDetails.getAccount();
		String inputPassword = loginDetails.getPassword();
		// Checked here on the encrypted value; validateAccountAndPassword repeats it, so this only
		// fails earlier.
		Validate.notBlank(inputPassword, "密码信息必须填写！！");

		String tenantCode = loginDetails.getTenantCode();

		UserVo currentUser = super.validateAccountAndPassword(account, inputPassword, tenantCode);
		super.perfectLoginDetails(currentUser, loginDetails);
		return true;
	}

	@Override
	public DecisionTypes type() {
		return DecisionTypes.ACCOUNTANDPASSWORD;
	}
}
