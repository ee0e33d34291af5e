/*
 * Shared checks for login strategies. Subclasses call these helpers from onAuthenticate to decrypt
 * AES-128 CBC fields with encryptKey, look up the user by tenant and account or phone, match the
 * password with the injected PasswordEncoder, verify image and SMS codes, and then copy the stored
 * user's fields into LoginDetails. A Redis counter, keyed by the decrypted account or phone,
 * records failures and blocks logins once it reaches three.
 */
package com.torvevio.platform.user2.service.security;

import com.torvevio.platform.common.service.redis.RedisMutexService;
import com.torvevio.platform.common.util.Aes128Utils;
import com.torvevio.platform.security.sdk.event.AuthenticationDecisionStrategy;
import com.torvevio.platform.security.sdk.service.ccode.CheckCodeService;
import com.torvevio.platform.security.sdk.service.vcode.ValidateCodeService;
import com.torvevio.platform.security.sdk.vo.LoginDetails;
import com.torvevio.platform.user2.sdk.service.user.UserVoService;
import com.torvevio.platform.user2.sdk.vo.UserVo;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.crypto.password.PasswordEncoder;

public abstract class AbstractAuthenticationDecision implements AuthenticationDecisionStrategy {

	protected static final String LOG_SUBSYSTEM = "login";
	/**
	 * AES key for decrypting client-submitted fields; subclasses also use it for check codes and
	 * SMS codes.
	 */
	@Value("${security.aes128.key:CHANGE_ME_16_KEY}")
	protected String encryptKey;
	@Autowired
	@Qualifier("passwordEncoder")
	@Lazy
	private PasswordEncoder passwordEncoder;
	@Autowired
	private UserVoService userVoService;
	@Autowired
	private ValidateCodeService validateCodeService;
	@Autowired
	private CheckCodeService checkCodeService;
	@Autowired
	private RedisMutexService redisMutexService;

	/**
	 * Fields are decrypted first so the lock key and lookup use plain values. The lock is checked
	 * before the lookup and the password compare, and only a password mismatch raises the counter;
	 * a missing or disabled user throws from validateAccount without counting.
	 */
	protected UserVo validateAccountAndPassword(String account, String inputPassword, String tenantCode) {
		Validate.notBlank(account, "账户信息必须填写！！");
		Validate.notBlank(inputPassword, "密码信息必须填写！！");
		Validate.notBlank(tenantCode, "租户编码信息必须填写！！");

		/*
		 * 先对用户名，密码进行解密操作
		 */
		account = Aes128Utils.decrypt(account, encryptKey, Aes128Utils.EncodeType.CBC, Aes128Utils.Padding.PKCS_7_PADDING);
		inputPassword = Aes128Utils.decrypt(inputPassword, encryptKey, Aes128Utils.EncodeType.CBC, Aes128Utils.Padding.PKCS_7_PADDING);
		/*
		 * 检查账户锁定
		 */
		this.checkAccountLock(account);
		UserVo currentUser = this.validateAccount(account, tenantCode);
		String currentPassword = currentUser.getPassword();

		// inputPassword is plain text after decryption while currentPassword is the stored encoded
		// form, so matches is used rather than equals.
		boolean matches = passwordEncoder.matches(inputPassword, currentPassword);
		if(!matches){
			// Counted before Validate throws, so the failure is recorded even though the call then
			// aborts.
			lockAccount(account);
		}
		Validate.isTrue(matches, "没有发现指定的用户，或者用户已经被禁用，也可能是密码已经失效！！");
		return currentUser;
	}

	/**
	 * 记录一次登录失败，失败次数过多时账户将被临时锁定
	 * @param account 账户
	 */
	protected void lockAccount(String account){
		// Same key format as checkAccountLock; if the two differ, lock checks never see the
		// recorded failures.
		String key = String.format("lock:login:account:%s", account);
		redisMutexService.getAndIncrement(key, 0l, 5l, TimeUnit.MINUTES);
	}

	/**
	 * 检查账户是否被锁定
	 * @param account 账户
	 */
	protected void checkAccountLock(String account){
		// Example: after three mismatches the counter reads 3, so the next attempt fails here
		// before any password check. A null counter means no failure is recorded for the key.
		String key = String.format("lock:login:account:%s", account);
		Long increment = redisMutexService.getIncrement(key);
		Validate.isTrue(increment == null || increment < 3, "密码错误次数过多，请稍后再试");
	}

	/**
	 * Same flow as validateAccountAndPassword, but the lock key and the lookup use the decrypted
	 * phone.
	 */
	protected UserVo validatePhoneAndPassword(String phone, String inputPassword, String tenantCode) {
		Validate.notBlank(phone, "手机号信息必须填写！！");
		Validate.notBlank(inputPassword, "密码信息必须填写！！");
		Validate.notBlank(tenantCode, "租户编码信息必须填写！！");

		/*
		 * 先对手机号，密码进行解密操作
		 */
		phone = Aes128Utils.decrypt(phone, encryptKey, Aes128Utils.EncodeType.CBC, Aes128Utils.Padding.PKCS_7_PADDING);
		inputPassword = Aes128Utils.decrypt(inputPassword, encryptKey, Aes128Utils.EncodeType.CBC, Aes128Utils.Padding.PKCS_7_PADDING);

		/*
		 * 检查账户锁定
		 */
		checkAccountLock(phone);
		UserVo currentUser = this.validatePhone(phone, tenantCode);
		String currentPassword = currentUser.getPassword();

		boolean matches = passwordEncoder.matches(inputPassword, currentPassword);
		if(!matches){
			lockAccount(phone);
		}
		Validate.isTrue(matches, "没有发现指定的用户，或者用户已经被禁用，也可能是密码已经失效！！");
		return currentUser;
	}

	protected UserVo validateUserName(String userName, String tenantCode) {
		Validate.notBlank(userName, "用户名信息必须填写！！");
		Validate.notBlank(tenantCode, "租户编码信息必须填写！！");

		UserVo user = userVoService.findByTenantCodeAndUserName(tenantCode, userName);
		// Missing user, disabled user and wrong password share one message, so callers cannot tell
		// them apart.
		Validate.notNull(user, "没有发现指定的用户，或者用户已经被禁用，也可能是密码已经失效！！");
		// Only status 1 passes here and in validateAccount, while validatePhone accepts any status
		// except 0. A user with status 2 can pass a phone lookup but not an account or user-name
		// lookup.
		Validate.isTrue(user.getUseStatus() == 1, "没有发现指定的用户，或者用户已经被禁用，也可能是密码已经失效！！");
		return user;
	}

	protected UserVo validateAccount(String account, String tenantCode) {
		Validate.notBlank(account, "用户账户信息必须填写！！");
		Validate.notBlank(tenantCode, "租户编码信息必须填写！！");

		UserVo user = userVoService.findByTenantCodeAndAccount(tenantCode, account);
		Validate.notNull(user, "没有发现指定的用户，或者用户已经被禁用，也可能是密码已经失效！！");
		Validate.isTrue(user.getUseStatus() == 1, "没有发现指定的用户，或者用户已经被禁用，也可能是密码已经失效！！");
		return user;
	}

	protected UserVo validatePhone(String phone, String tenantCode) {
		Validate.notBlank(phone, "没有发现指定的用户，或者用户已经被禁用，也可能是密码已经失效！！");
		Validate.notBlank(tenantCode, "租户编码信息必须填写！！");

		UserVo user = userVoService.findByTenantCodeAndPhone(tenantCode, phone);
		Validate.notNull(user, "没有发现指定的用户，或者用户已经被禁用，也可能是密码已经失效！！");
		Validate.isTrue(user.getUseStatus() != 0, "没有发现指定的用户，或者用户已经被禁用，也可能是密码已经失效！！");
		return user;
	}

	protected void validateSmsVerificationCode(String phone, String smsVerificationCode) {
		Validate.notBlank(phone, "没有发现指定的用户，或者用户已经被禁用，也可能是密码已经失效！！");
		Validate.notBlank(smsVerificationCode, "用户必须输入收到的短信验证码信息！！");

		// Codes are matched under the "login" subsystem and the phone they were sent to.
		boolean isMatch = validateCodeService.match(phone, LOG_SUBSYSTEM, smsVerificationCode);
		Validate.isTrue(isMatch, "用户输入的验证码错误，或已失效，请检查（重发）！！");
	}

	protected void validateCheckCode(String sessionId, String checkCode) {
		Validate.notBlank(sessionId, "没有发现指定的用户，或者用户已经被禁用，也可能是密码已经失效！！");
		Validate.notBlank(checkCode, "用户必须输入校验码，一般它以图片的方式呈现给用户！！");

		boolean isMatch = checkCodeService.match(sessionId, checkCode);
		Validate.isTrue(isMatch, "用户输入的图形校验码错误，或已失效，请检查！！");
	}

	/**
	 * Overwrites the request fields with the stored user's values, so after success LoginDetails
	 * holds the plain account and the stored encoded password instead of the encrypted input.
	 */
	protected void perfectLoginDetails(UserVo user, LoginDetails loginDetails) {
		loginDetails.setAccount(user.getAccount());
		loginDetails.setPassword(user.getPassword());
		loginDetails.setPhone(user.getPhone());
		loginDetails.setTenantCode(user.getTenantCode());
		loginDetails.setUsername(user.getUserName());
	}

}
