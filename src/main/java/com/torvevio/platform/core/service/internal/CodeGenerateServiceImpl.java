/*
 * Generates position codes by asking the injected code rule service to apply one fixed rule key;
 * the class keeps no state beyond that service.
 */
package com.torvevio.platform.core.service.internal;

import com.torvevio.platform.core.service.CodeRuleService;
import com.torvevio.platform.user.common.service.UserModelCodeGenerateService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * Description: 代码生成规则服务接口默认实现类
 * </p>
 */
public class CodeGenerateServiceImpl implements UserModelCodeGenerateService {

	/**
	 * Sole rule key, sent on every call.
	 */
	private static final String POSITION_ROLE_CODE = "organization_code_rule";

	/**
	 * Filled by Spring injection, so positionCodeGenerate must run only after wiring.
	 */
	@Autowired
	private CodeRuleService codeRuleService;

	@Override
	public String positionCodeGenerate() {
		return codeRuleService.invoke(POSITION_ROLE_CODE);
	}
}
