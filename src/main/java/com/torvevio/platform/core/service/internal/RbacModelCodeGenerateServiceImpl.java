/*
 * Generates role codes by asking the code rule service to apply the rule registered under the role
 * code key, and returns its result unchanged.
 */
package com.torvevio.platform.core.service.internal;

import com.torvevio.platform.core.service.CodeRuleService;
import com.torvevio.platform.rbac.server.service.RbacModelCodeGenerateService;

import org.springframework.beans.factory.annotation.Autowired;

public class RbacModelCodeGenerateServiceImpl implements RbacModelCodeGenerateService {

	private static final String ROLE_CODE = "role_code_rule";

	@Autowired
	private CodeRuleService codeRuleService;

	@Override
	public String roleCodeGenerate() {
		return codeRuleService.invoke(ROLE_CODE);
	}

}
