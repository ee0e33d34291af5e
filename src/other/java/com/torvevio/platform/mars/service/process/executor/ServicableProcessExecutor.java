/*
 * Calls a named service method with the node's input values wrapped in InvokeParams, then stores
 * the call's whole result in the rule context under the node's single output parameter. The method
 * runs before the output configuration is checked, so a node with two or more outputs still makes
 * the call and only then fails. Unlike the aggregate executor, this one accepts an empty output
 * set; like null, it stores nothing.
 */
package com.torvevio.platform.mars.service.process.executor;

import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;
import com.torvevio.platform.mars.service.cache.RuntimeNode;
import com.torvevio.platform.mars.service.cache.RuntimeNodeParams;
import com.torvevio.platform.mars.service.cache.RuntimeSourceServicable;
import com.torvevio.platform.mars.service.process.RuleRuntimeContext;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value = "servicableProcessExecutor")
public class ServicableProcessExecutor implements ProcessExecutor {

    @Autowired
    private ServicableMethodService servicableMethodService;

    @Override
    public int getSourceType() {
        // Type code under which this executor handles nodes.
        return 1;
    }

    @Override
    public void execute(RuntimeNode currentNode, Map<String, Object> inputParamValues,
                        RuleRuntimeContext context) {
        String code = currentNode.getCode();
        RuntimeSourceServicable runtimeSourceServicable = currentNode.getSourceServicable();
        Validate.notNull(runtimeSourceServicable, "运行节点[%s]时，未发现处理源信息，请检查!!", code);
        String servicableMethod = runtimeSourceServicable.getServicableMethod();
        Validate.notBlank(servicableMethod, "运行节点[%s]时，未发现指定的服务源信息，请检查!!", code);

        InvokeParams invokeParams = new InvokeParams(inputParamValues);

        Object result = null;
        try {
            // InvokeProxyException is rethrown as IllegalArgumentException with its message and
            // cause; other runtime exceptions pass through unchanged.
            result = servicableMethodService.invoke(servicableMethod, invokeParams);
        } catch (InvokeProxyException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        Map<String, Object> contentMap = context.getParams();
        Set<RuntimeNodeParams> outputParams = currentNode.getOutputs();
        Validate.isTrue((outputParams == null || outputParams.size() == 0)
                || (outputParams != null && outputParams.size() == 1), "运行节点[%s]时，发现其设定的出参不符合要求(要么不设定返回值，要么只设置一个返回值参数)!!",
                code);

        if (outputParams != null && !outputParams.isEmpty()) {
            RuntimeNodeParams outputParam = outputParams.iterator().next();
            String contextParamName = outputParam.getContextParamName();

            // The result is stored as returned, including null, with no nullable check on the
            // output parameter.
            contentMap.put(contextParamName, result);
        }
    }
}
