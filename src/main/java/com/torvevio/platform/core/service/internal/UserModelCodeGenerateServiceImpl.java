/*
 * Supplies generated codes for positions and position levels by passing a fixed rule key to
 * CodeRuleService.invoke and returning its result unchanged.
 */
package com.torvevio.platform.core.service.internal;

import com.torvevio.platform.core.service.CodeRuleService;
import com.torvevio.platform.user.common.service.UserModelCodeGenerateService;

import org.springframework.beans.factory.annotation.Autowired;

public class UserModelCodeGenerateServiceImpl implements UserModelCodeGenerateService {

    /**
     * 组织编码规则
     */
    private static final String POSITION_ROLE_CODE = "organization_code_rule";
    /**
     * 职务层级编码规则
     */
    private static final String POSITION_LEVEL_ROLE_CODE = "position_level_code_rule";

    @Autowired
    private CodeRuleService codeRuleService;


    /**
     * Position codes come from the rule keyed "organization_code_rule", the value stored in
     * POSITION_ROLE_CODE.
     */
    @Override
    public String positionCodeGenerate() {
        return codeRuleService.invoke(POSITION_ROLE_CODE);
    }

    @Override
    public String positionLevelCodeGenerate() {
        return codeRuleService.invoke(POSITION_LEVEL_ROLE_CODE);
    }
}
