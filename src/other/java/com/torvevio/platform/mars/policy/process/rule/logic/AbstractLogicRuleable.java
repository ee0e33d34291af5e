/*
 * Shared first step for logic nodes: process finds the rule context for the node's instance,
 * builds the node's input values and passes them to the subclass's execute. Each declared input
 * takes its fixed value, converted by its parameter type, when one is set, and otherwise reads the
 * context params under its context name. Values are keyed by template name, which is the name
 * execute sees.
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

/**
 * 逻辑执行器的一个统一的执行动作
 */
public abstract class AbstractLogicRuleable<T extends RuntimeLogicAble> {

  /**
   * The instance id must map to a RuleRuntimeContext and the node must have a code; either missing
   * throws before any input is read.
   */
  public void process(T currentNode, RuntimeProcessorLinked runtimeProcessorLinked) {
    String instanceId = currentNode.getInstanceId();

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
        // A non-blank fixed value wins even when the context holds a value under the same name.
        if (!StringUtils.isBlank(fixValue)) {// 如果设定了fixedValue，则表示其有固定值，直接可用
          try {
            paramValue = parseValue(fixValue, paramType);
          } catch (RuntimeException e) {
            throw new IllegalArgumentException(
                String.format("固定值转换出现问题[%s]，请检查规则定义中节点[%s]的固定入参设置。", e.getMessage(), code));
          }
        } else {
          paramValue = contentMap.get(contextParamName);
        }

        // A null value is kept only for nullable inputs; a required input missing from the context
        // stops the node.
        if (paramValue == null && !item.getNullable()) {
          throw new IllegalArgumentException(
              String.format("运行节点[%s]时，未发现必须传入的入参[%s]，请检查!!", code, contextParamName));
        } else {
          String templateParamName = item.getTemplateParamName();
          inputParamValues.put(templateParamName, paramValue);
        }
      });
    }

    execute(currentNode, inputParamValues, context);
  }

  /**
   * 执行逻辑行为，主要就是将程序判断后的入参set出到节点定义中或者运行时上下文中
   * 
   * @param currentNode      节点
   * @param inputParamValues 入参值
   * @param context          运行时上下文
   */
  protected abstract void execute(T currentNode, Map<String, Object> inputParamValues,
      RuleRuntimeContext context);

  /**
   * Type names match case-sensitively and any other type keeps the string. Example: "12" as "int"
   * gives Integer 12; "yes" as "boolean" gives false, since Boolean.valueOf is true only for
   * "true" in any case.
   */
  private Object parseValue(final String fixValue, final String type) {
    if (StringUtils.equals(type, "long")) {
      return Long.valueOf(fixValue);
    }
    if (StringUtils.equals(type, "int")) {
      return Integer.valueOf(fixValue);
    }
    if (StringUtils.equals(type, "float")) {
      return Float.valueOf(fixValue);
    }
    if (StringUtils.equals(type, "boolean")) {
      return Boolean.valueOf(fixValue);
    }
    if (StringUtils.equals(type, "double")) {
      return Double.valueOf(fixValue);
    }
    if (StringUtils.equals(type, "short")) {
      return Short.valueOf(fixValue);
    }
    if (StringUtils.equals(type, "byte")) {
      return Byte.valueOf(fixValue);
    }
    return fixValue;
  }
}
