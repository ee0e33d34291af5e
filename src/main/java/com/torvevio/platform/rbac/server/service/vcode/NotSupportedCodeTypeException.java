/*
 * Unchecked exception with a message for a validation code type that is not supported; callers
 * need not declare it.
 */
package com.torvevio.platform.rbac.server.service.vcode;

/**
 * @description 当前验证码类型不支持
 */
public class NotSupportedCodeTypeException extends RuntimeException {
    private static final long serialVersionUID = -1283374207624202418L;

	public NotSupportedCodeTypeException(String message) {
		super(message);
	}

}
