/*
 * Runs a stored Groovy script identified by the node's script source and maps its returned values
 * into the rule context. The source must declare the language groovy and carry non-blank content
 * and id, though only the id is passed to scriptService. Before the call, the runtime node and
 * definition services are added to the caller's inputParamValues map itself, so the caller sees
 * those entries afterwards. Each configured output is read from the script's result map by
 * template name. It is then stored in the context under its context name.
 */
package com.torvevio.platform.mars.service.process.executor;

import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.mars.service.cache.RuntimeNode;
import com.torvevio.platform.mars.service.cache.RuntimeNodeParams;
import com.torvevio.platform.mars.service.cache.RuntimeSourceScript;
import com.torvevio.platform.mars.service.process.RuleRuntimeContext;
import com.torvevio.platform.mars.service.process.RuntimeDefinitionService;
import com.torvevio.platform.mars.service.process.RuntimeNodeService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value = "groovyScriptProcessExecutor")
public class GroovyScriptProcessExecutor implements ProcessExecutor {

    @Autowired
    private RuntimeNodeService runtimeNodeService;
    @Autowired
    private RuntimeDefinitionService runtimeDefinitionService;
    @Autowired
    private ScriptService scriptService;

    private static final Logger LOGGER = LoggerFactory.getLogger(GroovyScriptProcessExecutor.class);

    @Override
    public int getSourceType() {
        // Type code under which this executor handles nodes.
        return 3;
    }

    @Override
    public void execute(RuntimeNode currentNode, Map<String, Object> inputParamValues, RuleRuntimeContext context
    ) {
        Validate.notNull(currentNode, "在进行节点定义执行时，必须要有至少一个节点定义RuntimeNode信息，请检查入参!!");

        String code = currentNode.getCode();
        Validate.notBlank(code, "在进行节点定义执行时，节点定义的code必须有值，请检查入参!!");

        RuntimeSourceScript runtimeSourceGroovy = currentNode.getSourceScript();
        Validate.notNull(runtimeSourceGroovy, "运行节点[%s]时，未发现处理源信息，请检查!!", code);

        String language = runtimeSourceGroovy.getLanguage();
        // StringUtils.equals is case-sensitive, so a language value of Groovy fails this check.
        Validate.isTrue(StringUtils.equals(language, "groovy"), "运行节点[%s]时，发现脚本类型不匹配，请检查!!", code);
        String scriptContent = runtimeSourceGroovy.getScriptContent();
        Validate.notBlank(scriptContent, "运行节点[%s]时，未发现指定的脚本信息，请检查!!", code);
        String scriptId = runtimeSourceGroovy.getScriptId();
        Validate.notBlank(scriptId, "运行节点[%s]时，未发现指定的脚本Id信息，请检查!!", code);

        // These puts overwrite any input values already named runtimeNodeService or
        // runtimeDefinitionService.
        inputParamValues.put("runtimeNodeService", runtimeNodeService);
        inputParamValues.put("runtimeDefinitionService", runtimeDefinitionService);

        Map<String, Object> outputParamValues = null;
        try {
            // The script is run by id in a one-element array; the content checked above is not
            // passed along.
            outputParamValues = scriptService.invoke(new String[]{scriptId}, inputParamValues);
        } catch (InvokeProxyException e) {
            LOGGER.error(e.getMessage(), e);
            // The failure is logged here and then surfaces to the caller as
            // IllegalArgumentException with the same message and cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        if (outputParamValues == null) {
            // A null result is treated as an empty map, so every output then resolves to null and
            // only nullable outputs pass.
            outputParamValues = new HashMap<>();
        }

        Map<String, Object> contentMap = context.getParams();

        //------FIXME 未来要加入验证机制，看看返回值和配置的出参列表是否匹配
        Set<RuntimeNodeParams> outputParams = currentNode.getOutputs();
        if (outputParams != null) {
            for (RuntimeNodeParams item : outputParams) {
                boolean nullable = item.getNullable();
                String templateParamName = item.getTemplateParamName();
                String contextParamName = item.getContextParamName();
                // Keys in the result that are not configured as outputs are ignored.
                Object outputValue = outputParamValues.get(templateParamName);
                if (outputValue == null) {
                    // A non-nullable output with a null value aborts the loop, but outputs handled
                    // before it stay stored in the context.
                    if (!nullable) {//不允许没有值
                        String errorMsg = String.format("分析运行节点[%s]返回值时，发现指定的出参[%s]设定为not nullable，但是执行结果却没有返回值，请检查", code,
                                templateParamName);
                        throw new IllegalArgumentException(errorMsg);
                    }
                }
                contentMap.put(contextParamName, outputValue);
            }
        }
    }
}
