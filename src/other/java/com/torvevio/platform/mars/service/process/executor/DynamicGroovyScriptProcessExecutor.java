/*
 * Runs script source text taken from the node's _script input value, not from stored node
 * configuration, then copies results into the rule context. The script receives a copy of the
 * context params plus the runtime node and definition services. Because it is a copy, those two
 * service entries never land in the context itself. Each configured output comes from the script's
 * return value when its context name is _return. Otherwise it comes from that copied map under its
 * template name.
 */
package com.torvevio.platform.mars.service.process.executor;

import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.mars.service.cache.RuntimeNode;
import com.torvevio.platform.mars.service.cache.RuntimeNodeParams;
import com.torvevio.platform.mars.service.process.RuleRuntimeContext;
import com.torvevio.platform.mars.service.process.RuntimeDefinitionService;
import com.torvevio.platform.mars.service.process.RuntimeNodeService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value = "dynamicGroovyScriptProcessExecutor")
public class DynamicGroovyScriptProcessExecutor implements ProcessExecutor {

    @Autowired
    private RuntimeNodeService runtimeNodeService;
    @Autowired
    private RuntimeDefinitionService runtimeDefinitionService;
    @Autowired
    private ScriptService scriptService;

    private static final String SCRIPT_CONTENT_PARAM = "_script";

    @Override
    public int getSourceType() {
        // Type code under which this executor handles nodes; it differs from the 1, 2 and 3 used
        // by the other executors shown.
        return 5;
    }

    @Override
    public void execute(RuntimeNode currentNode, Map<String, Object> inputParamValues,
            RuleRuntimeContext context) {
        Validate.notNull(currentNode, "在进行节点定义执行时，必须要有至少一个节点定义RuntimeNode信息，请检查入参!!");
        String code = currentNode.getCode();
        Validate.notBlank(code, "在进行节点定义执行时，节点定义的code必须有值，请检查入参!!");

        // Only the string form of this value is run; null or blank text fails before any script is
        // invoked.
        Object scriptContext = inputParamValues.get(DynamicGroovyScriptProcessExecutor.SCRIPT_CONTENT_PARAM);
        Validate.notNull(scriptContext, "当前正在运行的节点[%s]，是一个动态脚本节点，但是并没有发现入参名为_script的脚本代码内容，请检查!!", code);
        String scriptContextValue = scriptContext.toString();
        Validate.notBlank(scriptContextValue, "当前正在运行的节点[%s]，是一个动态脚本节点，但是并没有发现入参名为_script的脚本代码内容，请检查!!",
                code);

        Map<String, Object> contentMap = context.getParams();
        // The script gets the context's params rather than this node's inputParamValues; the
        // services added next overwrite any params of the same names in this copy only.
        Map<String, Object> scriptInputsMap = new HashMap<String, Object>(contentMap);
        scriptInputsMap.put("runtimeNodeService", runtimeNodeService);
        scriptInputsMap.put("runtimeDefinitionService", runtimeDefinitionService);

        Object _returnValue = scriptService.invoke(scriptContextValue, scriptInputsMap);

        Set<RuntimeNodeParams> outputParams = currentNode.getOutputs();
        if (outputParams != null) {
            for (RuntimeNodeParams item : outputParams) {
                boolean nullable = item.getNullable();
                String contextParamName = item.getContextParamName();
                String templateParamName = item.getTemplateParamName();
                // 出参名为_return时，直接取脚本的返回值
                if (StringUtils.equals(contextParamName, "_return")) {
                    contentMap.put(contextParamName, _returnValue);
                    continue;
                }
                // The lookup uses the copied map, so an output whose template name matches an
                // existing context param yields that param's value whenever the entry is still
                // there.
                Object variableValue = scriptInputsMap.get(templateParamName);
                if (variableValue == null) {
                    // A null value is an error only for non-nullable outputs; nullable ones store
                    // null under their context name.
                    if (!nullable) {//不允许没有值
                        String errorMsg = String.format("分析运行节点[%s]返回值时，发现指定的出参[%s]设定为not nullable，但是执行结果却没有返回值，请检查", code,
                                templateParamName);
                        throw new IllegalArgumentException(errorMsg);
                    }
                }
                contentMap.put(contextParamName, variableValue);
            }
        }
    }
}
