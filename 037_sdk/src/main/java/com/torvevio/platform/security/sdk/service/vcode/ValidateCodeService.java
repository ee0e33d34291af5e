package com.torvevio.platform.security.sdk.service.vcode;

/**
 * Parameter order varies: generate takes phone first, the other methods take subSystemCode first.
 */
public interface ValidateCodeService {
	
	String generate(String phone, String subSystemCode, int length, ValidateCodeType type, int duration);
	
	/**
	 * Duration comes before length here, the reverse of the five-argument overload.
	 */
	String generate(String phone, String subSystemCode, int duration, int length);
	
	String generate(String phone, String subSystemCode, int duration);

	String send(String subSystemCode, String phone, String operator, int duration, ValidateCodeType type, int length);
	
	boolean match(String subSystemCode, String phone, String code);

	String findByUserAndSubSystem(String subSystemCode, String phone);
}
