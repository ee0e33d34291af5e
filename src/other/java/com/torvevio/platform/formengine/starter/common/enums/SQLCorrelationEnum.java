/*
 * Names the SQL correlation entries; each constant carries a fixed camel-case code string returned
 * by getCode.
 */
package com.torvevio.platform.formengine.starter.common.enums;

public enum SQLCorrelationEnum {
    RESULT_SQL("resultSQL"),
    CONDITION_VALUES("conditionValues"),
    SYSTEM_PARAM_VALUES("systemParamValues"),
    PRESETS("presets"),
    SYSTEM_PRESETS("systemPresets"),
    COUNTER("counter"),  //行号 页码
    PRE_ORDER_PAGE_SQL("preOrderPageSQL");
    /**
     * Set once in the constructor and never changed afterwards.
     */
    private String code;

    SQLCorrelationEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
