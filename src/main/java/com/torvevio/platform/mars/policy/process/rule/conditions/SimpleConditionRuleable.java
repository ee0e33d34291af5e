/*
 * Picks exactly one outgoing branch of a condition node and hands it to the processor chain.
 * createProcessorLinkeds keeps only nexts with line type 1 and orders them by sort. It then
 * evaluates each non-blank condition as a script against a copy of the context params plus two
 * runtime services, and the first script returning Boolean true wins. If none does, the first
 * blank-condition next in that order becomes the default, and having neither fails validation.
 * doProcess forwards the chosen link to the chain unchanged.
 */
package com.torvevio.platform.mars.policy.process.rule.conditions;

import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeNexts;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeType;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeConditionNode;
import com.torvevio.platform.mars.policy.process.executor.ProcessorChain;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeDefinitionService;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeNodeService;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 简单判定类型的分支触发器
 */
@Component("simpleConditionRuleable")
public class SimpleConditionRuleable<T extends RuntimeConditionNode> implements ConditionRuleable<RuntimeConditionNode> {

    /**
     * This service and runtimeDefinitionService are injected into every condition script's inputs
     * under their field names.
     */
    @Autowired
    private RuntimeNodeService runtimeNodeService;
    @Autowired
    private RuntimeDefinitionService runtimeDefinitionService;
    @Autowired
    private ScriptService scriptService;

    @Override
    public int getType() {
        return RuntimeNodeType.CONDITION.getValue();
    }

    @Override
    public void doProcess(RuntimeConditionNode currentNode, RuleRuntimeContext context,
        RuntimeProcessorLinked runtimeProcessorLinked, ProcessorChain processChain) {
        processChain.doProcessNode(context, runtimeProcessorLinked);
    }

    @Override
    public Set<RuntimeProcessorLinked> createProcessorLinkeds(RuntimeConditionNode currentNode,
        RuleRuntimeContext context) {
        Set<RuntimeNodeNexts> nexts = currentNode.getNexts();
        RuntimeNodeType type = currentNode.getType();
        Validate.isTrue(type == RuntimeNodeType.CONDITION, "当前节点不是条件类型的运行时节点，请检查!!");
        // 这里用排序好的条件分支线路进行判定
        Set<RuntimeNodeNexts> sortNexts =
            nexts.stream().filter(item -> item.getLineType() == 1).sorted((source, target) -> {
                // Ascending by sort, so a lower sort value is evaluated first; the LinkedHashSet
                // keeps this order for both the evaluation loop and the default lookup below.
                return source.getSort() - target.getSort();
            }).collect(Collectors.toCollection(LinkedHashSet::new));

        RuntimeNodeNexts currentNext = null;
        for (RuntimeNodeNexts next : sortNexts) {
            String conditions = next.getConditions();
            // Blank conditions mark default branches; they are skipped here and only considered
            // after every scripted branch has returned false.
            if (StringUtils.isBlank(conditions)) {
                continue;
            }
            Object evalResult = executeGroovyScript(conditions, context.getParams());
            // The result must be exactly a Boolean; null, the string "true" or a number all throw
            // rather than counting as false, so one such branch aborts the whole decision even if
            // a later branch would match.
            if (evalResult == null || Boolean.class != evalResult.getClass()) {
                throw new IllegalArgumentException("条件判定分支的返回值，只能是boolean型，请检查!!");
            }
            // 当发现值为true时，即找到了唯一符合条件的线路，跳出，并执行下一个处理逻辑
            if (((Boolean) evalResult)) {
                currentNext = next;
                break;
            }
        }
        // 当没有找到任何满足条件的，将找默认选项
        if (currentNext == null) {
            // Example: nexts sorted as A (sort 1, script false), B (sort 2, blank), C (sort 3,
            // script true) yield C, because scripts are tried first; only if C were also false
            // would B be chosen.
            currentNext = sortNexts.stream().filter(item -> StringUtils.isBlank(item.getConditions())).findFirst()
                .orElse(null);
        }
        Validate.notNull(currentNext, "未发现任何符合条件的运行分支，也没有发现未设置运行条件的默认分支，请检查!!");
        RuntimeProcessorLinked runtimeProcessorLinked = new RuntimeProcessorLinked(currentNode, currentNext);
        // Always a single-element set, so the chain receives exactly one link from this node.
        return Sets.newHashSet(runtimeProcessorLinked);
    }

    /**
     * 执行一个 groovy脚本的内容
     */
    private Object executeGroovyScript(String scriptContxt, Map<String, Object> contentMap) {
        // Copies the params so the service entries added below never reach the context's own map;
        // a param already named runtimeNodeService or runtimeDefinitionService is overwritten in
        // the copy.
        Map<String, Object> scriptInputsMap = new HashMap<>(contentMap);
        scriptInputsMap.put("runtimeNodeService", runtimeNodeService);
        scriptInputsMap.put("runtimeDefinitionService", runtimeDefinitionService);
        return scriptService.invoke(scriptContxt, scriptInputsMap);
    }

    @Override
    public Class<RuntimeConditionNode> mapping() {
        return RuntimeConditionNode.class;
    }
}
