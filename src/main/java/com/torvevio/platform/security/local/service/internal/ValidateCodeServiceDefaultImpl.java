/*
 * Creates random verification codes, stores them in Redis and checks submitted codes against them.
 * Each user identifier has its own Redis map, named with VCODE_PREFIX, and the subsystem code is
 * the field inside it. generate picks an alphabet from the type, draws each character with
 * SecureRandom, and hands the code and its duration to RedisMutexService.setMCode; the two shorter
 * overloads call it with the numeric type, and one of them also uses the default length. send
 * first checks a separate per-user send marker, then generates the code and texts it. match and
 * findByUserAndSubSystem read the stored value back.
 */
package com.torvevio.platform.security.local.service.internal;

import com.torvevio.platform.common.service.redis.RedisMutexService;
import com.torvevio.platform.common.service.sms.SmsService;
import com.torvevio.platform.common.service.sms.SmsTypeEnums;
import com.torvevio.platform.security.sdk.service.vcode.ValidateCodeService;
import com.torvevio.platform.security.sdk.service.vcode.ValidateCodeType;

import java.security.SecureRandom;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 验证码服务的默认实现：验证码存放在redis中名为“_VCODE_ + 用户标识（账号、会话编号或手机号）”的map里，
 * map中的key为子系统编码（例如用户模块按照“_VCODE_手机号”、“login”读取短信验证码）；
 * 到期（duration毫秒）自动失效，再次生成时覆盖原有的验证码。
 */
public class ValidateCodeServiceDefaultImpl implements ValidateCodeService {

	/**
	 * 存放验证码的redis map名前缀，后接用户标识
	 */
	private static final String VCODE_PREFIX = "_VCODE_";
	/**
	 * 记录短信发送的redis map名前缀，后接用户标识
	 */
	private static final String VCODE_SEND_PREFIX = "_VCODE_SEND_";
	/**
	 * 同一个用户标识两次发送短信验证码之间至少间隔的时间（毫秒）
	 */
	private static final long SEND_INTERVAL = 60 * 1000L;
	/**
	 * 没有指定长度时，验证码的默认长度
	 */
	private static final int DEFAULT_LENGTH = 6;

	/**
	 * Used for NUMERICAL and for any type that the switch below does not name.
	 */
	private static final String NUMERICAL_CHARS = "0123456789";
	private static final String CHAR_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	/**
	 * 去掉了容易误读的字符：0/O/o、1/I/l/i、2/Z/z、5/S/s、8/B、9/g/q、U/V/u/v
	 */
	private static final String IGNORE_CHAR_CHARS = "ACDEFGHJKLMNPRTWXYabcdefhjkmnprtwxy34679";

	/**
	 * One shared SecureRandom serves every call and instance, and it chooses every character of
	 * every code.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	@Autowired
	private RedisMutexService redisMutexService;

	@Autowired
	private SmsService smsService;

	@Override
	public String generate(String userId, String subSystemCode, int length, ValidateCodeType type, int duration) {
		Validate.notBlank(userId, "生成验证码时，用户标识必须传入!!");
		Validate.notBlank(subSystemCode, "生成验证码时，子系统编码必须传入!!");
		Validate.isTrue(length > 0, "验证码长度必须大于0!!");
		Validate.isTrue(duration > 0, "验证码的有效时间必须大于0!!");
		Validate.notNull(type, "验证码类型必须传入!!");
		String chars;
		// The default branch covers NUMERICAL and any other enum constant, so each type gets an
		// alphabet.
		switch (type) {
			case CHAR:
				chars = CHAR_CHARS;
				break;
			case IGNORE_CHAR:
				chars = IGNORE_CHAR_CHARS;
				break;
			default:
				chars = NUMERICAL_CHARS;
				break;
		}
		StringBuilder code = new StringBuilder(length);
		for (int index = 0; index < length; index++) {
			// Each position takes an index from 0 to chars.length()-1; for example, NUMERICAL with
			// length 6 gives six independent digits from 0 to 9.
			code.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		String currentCode = code.toString();
		// Writing to the same map and field replaces any earlier code for this user and subsystem.
		this.redisMutexService.setMCode(VCODE_PREFIX + userId, subSystemCode, currentCode, duration);
		return currentCode;
	}

	@Override
	public String generate(String userId, String subSystemCode, int duration, int length) {
		// This overload takes duration before length, the reverse of the full overload's order, so
		// swapped arguments still compile.
		return this.generate(userId, subSystemCode, length, ValidateCodeType.NUMERICAL, duration);
	}

	@Override
	public String generate(String userId, String subSystemCode, int duration) {
		return this.generate(userId, subSystemCode, DEFAULT_LENGTH, ValidateCodeType.NUMERICAL, duration);
	}

	@Override
	public String send(String phone, String userId, String subSystemCode, int length, ValidateCodeType type, int duration) {
		Validate.notBlank(phone, "发送验证码时，接收验证码的手机号必须传入!!");
		Validate.notBlank(userId, "发送验证码时，用户标识必须传入!!");
		Validate.notBlank(subSystemCode, "发送验证码时，子系统编码必须传入!!");
		// 同一个用户标识在60秒内只能发送一次验证码，无论手机号如何变化
		String sendMapName = VCODE_SEND_PREFIX + userId;
		String code;
		// Locking this instance makes the marker check and the marker write one step for threads
		// sharing this bean, so two concurrent sends for one user cannot both find the marker
		// empty.
		synchronized (this) {
			Validate.isTrue(StringUtils.isBlank(this.redisMutexService.getMCode(sendMapName, subSystemCode)), "60秒内只能发送一次验证码，请稍后再试!!");
			code = this.generate(userId, subSystemCode, length, type, duration);
			// The marker stores the phone under the subsystem code for SEND_INTERVAL, so a second
			// send for the same user and subsystem fails the check above; a different subsystem
			// code is not blocked by it.
			this.redisMutexService.setMCode(sendMapName, subSystemCode, phone, SEND_INTERVAL);
		}
		// Minutes come from integer division with a floor of 1: 300000 ms gives 5, 90000 ms gives
		// 1, and 30000 ms gives 0, which is raised to 1.
		String content = String.format("您的验证码为：%s，%d分钟内有效，请勿泄露给他人。", code, Math.max(1, duration / 60000));
		// The SMS goes out after the lock is released, so if sending throws, the code and the send
		// marker are already stored.
		this.smsService.sendSms(phone, content, SmsTypeEnums.INFO);
		return code;
	}

	@Override
	public boolean match(String userId, String subSystemCode, String code) {
		if (StringUtils.isAnyBlank(userId, subSystemCode, code)) {
			return false;
		}
		String currentCode = this.findByUserAndSubSystem(userId, subSystemCode);
		// A blank stored code never matches, and case is ignored, so "aB3" matches "AB3"; a
		// successful match leaves the code stored.
		return StringUtils.isNotBlank(currentCode) && StringUtils.equalsIgnoreCase(currentCode, code);
	}

	@Override
	public String findByUserAndSubSystem(String userId, String subSystemCode) {
		// Returns whatever getMCode yields for the user's map and field, which is blank or null
		// when nothing is stored there.
		return this.redisMutexService.getMCode(VCODE_PREFIX + userId, subSystemCode);
	}
}
