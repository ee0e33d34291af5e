/*
 * Maps a rule node entity into a script logic node whose script text comes from the input
 * parameter with context name _script, failing fast when that parameter is absent.
 */
package com.torvevio.platform.mars.policy.process.cache.logic;

import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.entity.RuleNodeParamsEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.util.CollectionUtils;

/**
 * 运行时的 脚本执行节点
 */
public class RuntimeDynamicScriptNode extends RuntimeLogicAble implements Mappable<RuleNodeEntity, RuntimeDynamicScriptNode> {

    private String scriptContent;

    /**
     * 规则参数入参名
     */
    private static final String SCRITPT_PARAM_NAME = "_script";

    public String getScriptContent() {
        return scriptContent;
    }

    public void setScriptContent(String scriptContent) {
        this.scriptContent = scriptContent;
    }

    @Override
    public RuntimeDynamicScriptNode mappingTransform(RuleNodeEntity source) {
        Set<RuleNodeParamsEntity> inputs = source.getInputs();
        // A null or empty input set throws IllegalArgumentException before any lookup.
        Validate.isTrue(!CollectionUtils.isEmpty(inputs), "动态脚本中未发现有效的入参信息，请检查!!");
        RuleNodeParamsEntity ruleNodeParam =
                inputs.stream().filter(item -> StringUtils.equals(item.getContextParamName(), SCRITPT_PARAM_NAME)).findFirst().orElse(null);
        // A missing _script parameter throws NullPointerException naming it in the message.
        Validate.notNull(ruleNodeParam, "动态脚本中未发现有效的入参信息[%s]，请检查!!", SCRITPT_PARAM_NAME);

        RuntimeDynamicScriptNode runtimeDynamicScriptNode = RuntimeLogicAble.doMappingTransform(RuntimeDynamicScriptNode.class, source);
        // The script is the parameter's fixed value, not a value read from the runtime context.
        runtimeDynamicScriptNode.setScriptContent(ruleNodeParam.getFixedValue());
        return runtimeDynamicScriptNode;
    }

}
