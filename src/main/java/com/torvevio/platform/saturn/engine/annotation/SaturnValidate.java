/*
 * Field annotation, kept at runtime, selecting one validation rule for a field: ID card, mobile
 * phone, email, or digits, letters or Chinese only.
 */
package com.torvevio.platform.saturn.engine.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Deprecated
public @interface SaturnValidate {
	public static enum ValidateType {
		/**
		 * 身份证
		 */
		idcard,
		/**
		 * 手机号码
		 */
		mobilePhone,
		/**
		 * 邮箱
		 */
		email,
		/**
		 * 只能是数字
		 */
		onlyNumber,
		/**
		 * 只能字母
		 */
		onlyLetters,
		/**
		 * 只能中文
		 */
		onlyChinese;
	};

	/**
	 * Required, and a single annotation holds just one rule.
	 */
	public ValidateType type();
}
