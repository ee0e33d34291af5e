/*
 * Runs script text supplied as a node input and copies chosen results into the rule context. The
 * script comes from the input named "_script" and runs against a copy of the context params plus
 * two runtime services. Each declared output is then taken from the script's return value or from
 * that copy, and doProcess passes control on to the chain afterwards.
 */
package com.torvevio.platform.mars.policy.process.rule.logic;

import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeParams;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.logic.RuntimeDynamicScriptNode;
import com.torvevio.platform.mars.policy.process.executor.ProcessorChain;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeDefinitionService;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeNodeService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 动态Groovy处理器
 */
@Component("dynamicGroovyScriptProcessRuleable")
public class DynamicGroovyScriptProcessRuleable<T extends RuntimeDynamicScriptNode>
    extends AbstractLogicRuleable<RuntimeDynamicScriptNode> implements LogicRuleable<T> {

  @Autowired
  private RuntimeNodeService runtimeNodeService;

  @Autowired
  private RuntimeDefinitionService runtimeDefinitionService;

  @Autowired
  private ScriptService scriptService;

  /**
   * Inputs are keyed by template name in AbstractLogicRuleable, so the node must declare an input
   * with this template name to carry the script.
   */
  private static final String SCRIPT_CONTENT_PARAM = "_script";

  @Override
  public void doProcess(RuntimeDynamicScriptNode currentNode, RuleRuntimeContext context,
      RuntimeProcessorLinked runtimeProcessorLinked, ProcessorChain processChain) {
    super.process(currentNode, runtimeProcessorLinked);

    processChain.doProcessNode(context, runtimeProcessorLinked);
  }

  @Override
  protected void execute(RuntimeDynamicScriptNode currentNode, Map<String, Object> inputParamValues,
      RuleRuntimeContext context) {

    Validate.notNull(currentNode, "在进行节点定义执行时，必须要有至少一个节点定义RuntimeNode信息，请检查入参!!");
    String code = currentNode.getCode();
    Validate.notBlank(code, "在进行节点定义执行时，节点定义的code必须有值，请检查入参!!");

    Object scriptContext = inputParamValues.get(SCRIPT_CONTENT_PARAM);

    Validate.notNull(scriptContext, "当前正在运行的节点[%s]，是一个动态脚本节点，但是并没有发现入参名为_script的脚本代码内容，请检查!!", code);

    // toString turns a non-string input into its string form; blank text fails the next check.
    String scriptContextValue = scriptContext.toString();

    Validate.notBlank(scriptContextValue, "当前正在运行的节点[%s]，是一个动态脚本节点，但是并没有发现入参名为_script的脚本代码内容，请检查!!",
        code);

    // 运行时上下文安全起见，copy出一个副本（临时变量存储）出来，在脚本中的所有变动，都应该在context的副本上进行，而非原始对象上
    Map<String, Object> contentMap = context.getParams();
    // The HashMap copy holds the same value objects as the context, so replacing an entry in the
    // copy leaves the context unchanged, while changes inside a shared value object are seen by
    // both.
    Map<String, Object> scriptInputsMap = new HashMap<>(contentMap);

    // 在scriptInputsMap中增加几个比较常用的服务，用于在脚本中进行一些内容，例如流程调用等
    scriptInputsMap.put("runtimeNodeService", runtimeNodeService);
    scriptInputsMap.put("runtimeDefinitionService", runtimeDefinitionService);

    // 动态节点的脚本代码，实际获取比较简单，即获取一个入参名称为_script中的数据即可，这个内容实际就是一个脚本的代码内容，可以直接运行
    Object returnValue = scriptService.invoke(scriptContextValue, scriptInputsMap);

    Set<RuntimeNodeParams> outputParams = currentNode.getOutputs();
    if (outputParams != null) {
      for (RuntimeNodeParams item : outputParams) {
        boolean nullable = item.getNullable();
        String contextParamName = item.getContextParamName();
        String templateParamName = item.getTemplateParamName();
        // The output whose context name is "_return" gets the script's return value without a
        // nullable check. Every other output is read from the copy by template name, which yields
        // the original context value when the script stored nothing under that name.
        if (StringUtils.equals(contextParamName, "_return")) {
          contentMap.put(contextParamName, returnValue);
        } else {
          Object variableValue = scriptInputsMap.get(templateParamName);
          if (variableValue == null && !nullable) {
            String errorMsg = String.format(
                "分析运行节点[%s]返回值时，发现指定的出参[%s]设定为not nullable，但是执行结果却没有返回值，请检查",
                code, templateParamName);
            throw new IllegalArgumentException(errorMsg);
          }
          contentMap.put(contextParamName, variableValue);
        }
      }
    }
  }
}
