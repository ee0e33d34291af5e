/*
 * Evaluates a branch condition script once for every item of a list, keeps the items for which it
 * returns true, optionally stores that set in the shared runtime context parameters and returns a
 * link from the current node to the chosen next node. The synchronous and asynchronous methods run
 * the same steps. The asynchronous one runs on the marsTaskExecutor pool only when called through
 * the Spring proxy, and it writes to the same context parameter map the caller holds.
 */
package com.torvevio.platform.mars.policy.process.rule.waiter;

import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeNexts;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeParallelBranchNode;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeDefinitionService;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeNodeService;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;

@Component("parallelBranchTask")
public class ParallelBranchTask {

    @Autowired
    private RuntimeNodeService runtimeNodeService;

    @Autowired
    private RuntimeDefinitionService runtimeDefinitionService;

    @Autowired
    private ScriptService scriptService;

    /**
     * 同步执行任务
     */
    public RuntimeProcessorLinked doSyncParallelBranchTask(RuntimeParallelBranchNode currentNode, RuleRuntimeContext context, RuntimeNodeNexts next, List<?> params) {
        // 获取分支判定规则
        String conditions = next.getConditions();
        // A hash set drops equal items and keeps no order, so items [1, 2, 2, 3] with the
        // condition data > 1 yield {2, 3}.
        Set<Object> branchParams = Sets.newHashSet();
        for (Object param : params) {
            Object evalResult = executeGroovyScript(conditions, context.getParams(), param);
            // Only a real Boolean counts; null or any other type, such as the string "true", stops
            // the loop with an exception and nothing is bound.
            if (evalResult != null && Boolean.class == evalResult.getClass()) {
                if (Boolean.TRUE.equals(evalResult)) {
                    branchParams.add(param);
                }
            } else {
                throw new IllegalArgumentException("条件判定分支的返回值，只能是boolean型，请检查!!");
            }
        }
        // 存储进入到分支参数信息
        if (StringUtils.isNoneBlank(next.getBindParam())) {
            // Replaces any value already held under this name; with a blank name the accepted set
            // is discarded.
            context.getParams().put(next.getBindParam(), branchParams);
        }
        return new RuntimeProcessorLinked(currentNode, next);
    }

    /**
     * 异步执行任务
     */
    @Async("marsTaskExecutor")
    public Future<RuntimeProcessorLinked> doAsyncParallelBranchTask(RuntimeParallelBranchNode currentNode, RuleRuntimeContext context, RuntimeNodeNexts next, List<?> params) {
        // 获取分支判定规则
        String conditions = next.getConditions();
        Set<Object> branchParams = Sets.newHashSet();
        for (Object param : params) {
            Object evalResult = executeGroovyScript(conditions, context.getParams(), param);
            if (evalResult != null && Boolean.class == evalResult.getClass()) {
                if (Boolean.TRUE.equals(evalResult)) {
                    branchParams.add(param);
                }
            } else {
                // Thrown inside the async method, this reaches the caller as an ExecutionException
                // from Future.get().
                throw new IllegalArgumentException("条件判定分支的返回值，只能是boolean型，请检查!!");
            }
        }
        // 存储进入到分支参数信息
        if (StringUtils.isNoneBlank(next.getBindParam())) {
            context.getParams().put(next.getBindParam(), branchParams);
        }
        RuntimeProcessorLinked runtimeProcessorLinked = new RuntimeProcessorLinked(currentNode, next);
        return new AsyncResult<>(runtimeProcessorLinked);
    }

    private Object executeGroovyScript(String scriptContxt, Map<String, Object> contentMap, Object content) {
        // Works on a copy so the data and service entries do not land in the context; these three
        // keys override context parameters of the same name.
        Map<String, Object> scriptInputsMap = Maps.newHashMap(contentMap);
        scriptInputsMap.put("data", content);
        scriptInputsMap.put("runtimeNodeService", runtimeNodeService);
        scriptInputsMap.put("runtimeDefinitionService", runtimeDefinitionService);
        return scriptService.invoke(scriptContxt, scriptInputsMap);
    }

}
