/*
 * Aggregates one column of a data view's query result into a single context value. The node's
 * inputs become the view's system parameters, the rows are read once to get count, sum, maximum
 * and minimum, and the aggregate type picks which of these is stored under the single output's
 * context name. doProcess then hands control on to the chain.
 */
package com.torvevio.platform.mars.policy.process.rule.logic;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.service.dataview.DataViewService;
import com.torvevio.platform.core.service.dataview.model.ExecuteParamModel;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeParams;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.logic.RuntimeAggregateDataViewNode;
import com.torvevio.platform.mars.policy.process.executor.ProcessorChain;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 基于数据视图的汇总处理器，提供计数、求和、平均值、最大值、最小值的计算
 */
@Component("dataviewAggregateProcessRuleable")
public class DataviewAggregateProcessRuleable<T extends RuntimeAggregateDataViewNode>
    extends AbstractLogicRuleable<RuntimeAggregateDataViewNode> implements LogicRuleable<T> {

  @Autowired
  private DataViewService dataViewService;

  @Override
  public void doProcess(RuntimeAggregateDataViewNode currentNode, RuleRuntimeContext context,
      RuntimeProcessorLinked runtimeProcessorLinked, ProcessorChain processChain) {
    // The node's own work completes before the chain moves to the next node.
    super.process(currentNode, runtimeProcessorLinked);

    processChain.doProcessNode(context, runtimeProcessorLinked);
  }

  @Override
  protected void execute(RuntimeAggregateDataViewNode currentNode,
      Map<String, Object> inputParamValues, RuleRuntimeContext context) {

    String viewCode = currentNode.getViewCode();
    Validate.notNull(viewCode, "在基于数据视图的条件判定处理器工作时，未发现指定的codeView信息，请检查配置");
    DataViewEntity currentDataView = dataViewService.findDetailsByCode(viewCode);
    Validate.notNull(currentDataView, "未发现指定的数据视图信息[%s]，请检查!!", viewCode);

    String aggregateField = currentNode.getAggregateField();
    Validate.notBlank(aggregateField, "未设定操作列", new Object[0]);

    Integer aggregateType = currentNode.getAggregateType();

    Validate.notNull(aggregateType, "操作类型必须设定");

    ExecuteParamModel dataViewParamModel = new ExecuteParamModel();
    dataViewParamModel.setSystemParams(inputParamValues);
    dataViewParamModel.setDataViewCode(currentDataView.getCode());

    List<JSONObject> result = null;
    try {
      // Query failures are rethrown as IllegalArgumentException, keeping the message and cause.
      result = dataViewService.executeQuery(dataViewParamModel);
    } catch (RuntimeException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }

    Set<RuntimeNodeParams> outputParams = currentNode.getOutputs();
    // Outputs must be absent or exactly one, so an empty set fails here. With no output the query
    // has still run, but nothing is stored.
    Validate.isTrue(outputParams == null || outputParams != null && outputParams.size() == 1,
        "运行节点[%s]时，发现其设定的出参不符合要求(要么不设定返回值，要么只设置一个返回值参数)!!", currentNode.getCode());

    if (outputParams == null) {
      return;
    }

    RuntimeNodeParams outputParam = outputParams.iterator().next();
    String contextParamName = outputParam.getContextParamName();// 获取运行时上下文中的参数，主要返回结果就要放入这个参数中

    // Scale defaults to 0, so results round to whole numbers unless the node sets one.
    Integer scale = currentNode.getScale() == null ? 0 : currentNode.getScale();

    // 遍历查询结果，统计个数(count)，并对aggregateField的值进行累加、求最大值和最小值，后续根据类型取用相应的结果
    int count = 0;
    BigDecimal sum = new BigDecimal(0);
    BigDecimal max = null;
    BigDecimal min = null;
    // count doubles as the row index, so after the loop it equals the row total, or 0 when the
    // query returned null.
    for (; result != null && count < result.size(); count++) {
      JSONObject item = result.get(count);

      Double aggregateFieldValue = null;
      try {
        // A missing or non-numeric value in any row aborts the whole aggregate.
        aggregateFieldValue = item.getDouble(aggregateField);
        if (aggregateFieldValue == null) {
          throw new IllegalArgumentException();
        }
      } catch (RuntimeException e) {
        throw new IllegalArgumentException(
            String.format("在执行数据视图[%s].[%s]时，发现不为数字(或没有设定默认值)的输出结果，请检查数据视图!!", viewCode, aggregateField), e);
      }
      // new BigDecimal(double) keeps the exact binary value; rounding happens only when the result
      // is stored.
      sum = sum.add(new BigDecimal(aggregateFieldValue));
      if (max == null || max.doubleValue() < aggregateFieldValue) {
        max = new BigDecimal(aggregateFieldValue);
      }
      if (min == null || min.doubleValue() > aggregateFieldValue) {
        min = new BigDecimal(aggregateFieldValue);
      }
    }

    Map<String, Object> contentMap = context.getParams();
    // Example with values 1.0, 2.0 and 4.0 and scale 1: count 3, sum 7.0, average 7/3 rounded
    // HALF_UP to 2.3, maximum 4.0, minimum 1.0. Any other type stores nothing.
    switch (aggregateType) {
      case 1:// 计数
        contentMap.put(contextParamName, count);
        break;
      case 2:// 求和
        contentMap.put(contextParamName, sum.setScale(scale, RoundingMode.HALF_UP).doubleValue());
        break;
      case 3:// 求平均
        // With no rows the average stores Integer 0 rather than a Double; the maximum and minimum
        // below do the same.
        if (count == 0) {
          contentMap.put(contextParamName, 0);
        } else {
          contentMap.put(contextParamName, sum.divide(new BigDecimal(count), scale,
              RoundingMode.HALF_UP).setScale(scale, RoundingMode.HALF_UP).doubleValue());
        }
        break;
      case 4:// 求最大值
        contentMap.put(contextParamName, max == null ? 0 : max.setScale(scale, RoundingMode.HALF_UP).doubleValue());
        break;
      case 5:// 求最小值
        contentMap.put(contextParamName, min == null ? 0 : min.setScale(scale, RoundingMode.HALF_UP).doubleValue());
        break;
      default:
        break;
    }
  }
}
