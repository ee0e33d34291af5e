/*
 * Resolves a logic node's input values and then runs the subclass's execute with them. process
 * looks up the run context by the node's instance id and requires a non-blank code. It then builds
 * a map keyed by template param name, taking each value either from a fixed value parsed by its
 * declared type or from the context params by context param name. A missing non-nullable input
 * fails before execute is called.
 */
package com.torvevio.platform.mars.policy.process.rule.logic;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeParams;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.logic.RuntimeLogicAble;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.util.CollectionUtils;

public abstract class AbstractLogicRuleable<T extends RuntimeLogicAble> {

    public void process(T currentNode, RuntimeProcessorLinked runtimeProcessorLinked) {
        // 获取当前的运行上下文信息
        String instanceId = currentNode.getInstanceId();
        // The context is found only through the node's instance id, so process must run while
        // RuleRuntimeContext still holds a context for that instance.
        RuleRuntimeContext context = RuleRuntimeContext.getRuleRuntimeContext(instanceId);
        Validate.notNull(context, "当前运行的节点定义未发现运行上下文信息，请检查!!");
        String code = currentNode.getCode();
        Validate.notBlank(code, "当前运行的节点定义未发现业务编号信息，请检查!!");

        Map<String, Object> contentMap = context.getParams();
        Set<RuntimeNodeParams> inputParams = currentNode.getInputs();
        Map<String, Object> inputParamValues = new HashMap<>();
        if (!CollectionUtils.isEmpty(inputParams)) {
            inputParams.forEach(item -> {
                String contextParamName = item.getContextParamName();
                String fixValue = item.getFixedValue();
                String paramType = item.getParamType();
                Object paramValue = null;
                // A non-blank fixed value always wins over the context param; for example, fixed
                // "5" with type int yields Integer 5 even if the context holds another value under
                // contextParamName.
                if (!StringUtils.isBlank(fixValue)) {
                    try {
                        paramValue = parseValue(fixValue, paramType);
                    } catch (RuntimeException e) {
                        // Parse errors such as NumberFormatException are rethrown with the node
                        // code so the faulty definition can be located.
                        throw new IllegalArgumentException(
                            String.format("固定值转换出现问题[%s]，请检查规则定义中节点[%s]的固定入参设置。", e.getMessage(), code));
                    }
                } else {
                    paramValue = contentMap.get(contextParamName);
                }
                // When the input is nullable, a null value from a missing context entry is still
                // put into the map, so execute sees the key mapped to null.
                if (paramValue == null && item.getNullable() == false) {
                    throw new IllegalArgumentException(String.format("运行节点[%s]时，未发现必须传入的入参[%s]，请检查!!", code, contextParamName));
                } else {
                    String templateParamName = item.getTemplateParamName();
                    inputParamValues.put(templateParamName, paramValue);
                }
            });
        }
        execute(currentNode, inputParamValues, context);
    }

    /**
     * 真正的判定方法
     *
     * @param currentNode
     * @param inputParamValues
     * @param context
     */
    protected abstract void execute(T currentNode, Map<String, Object> inputParamValues, RuleRuntimeContext context);

    /**
     * Unknown or null types fall through to the raw string. Boolean parsing never throws and
     * yields false for anything but a case-insensitive "true", while the numeric types throw on
     * text such as "1.5" for int.
     */
    private Object parseValue(String fixValue, String type) {
        if (StringUtils.equals(type, "long")) {
            return Long.valueOf(fixValue);
        } else if (StringUtils.equals(type, "int")) {
            return Integer.valueOf(fixValue);
        } else if (StringUtils.equals(type, "float")) {
            return Float.valueOf(fixValue);
        } else if (StringUtils.equals(type, "boolean")) {
            return Boolean.valueOf(fixValue);
        } else if (StringUtils.equals(type, "double")) {
            return Double.valueOf(fixValue);
        } else if (StringUtils.equals(type, "short")) {
            return Short.valueOf(fixValue);
        } else if (StringUtils.equals(type, "byte")) {
            return Byte.valueOf(fixValue);
        } else {
            return fixValue;
        }
    }

}
