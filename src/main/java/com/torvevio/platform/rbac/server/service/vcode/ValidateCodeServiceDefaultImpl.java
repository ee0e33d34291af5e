package com.torvevio.platform.rbac.server.service.vcode;

/**
 * rbac v1's name for the validate-code service of security local
 * ({@link com.torvevio.platform.security.local.service.internal.ValidateCodeServiceDefaultImpl}): one class serves both.
 */
public class ValidateCodeServiceDefaultImpl extends com.torvevio.platform.security.local.service.internal.ValidateCodeServiceDefaultImpl {
}
