package com.torvevio.platform.security.sdk.service.vcode;

/**
 * Every code is kept under a user key (an account, a session id or a phone number) and a
 * subsystem code; the user key always comes first, the subsystem code second.
 */
public interface ValidateCodeService {
	
	String generate(String userId, String subSystemCode, int length, ValidateCodeType type, int duration);
	
	/**
	 * Duration comes before length here, the reverse of the five-argument overload.
	 */
	String generate(String userId, String subSystemCode, int duration, int length);
	
	String generate(String userId, String subSystemCode, int duration);

	/**
	 * Generates a code for userId under subSystemCode and sends it by SMS to phone.
	 */
	String send(String phone, String userId, String subSystemCode, int length, ValidateCodeType type, int duration);
	
	boolean match(String userId, String subSystemCode, String code);

	String findByUserAndSubSystem(String userId, String subSystemCode);
}
