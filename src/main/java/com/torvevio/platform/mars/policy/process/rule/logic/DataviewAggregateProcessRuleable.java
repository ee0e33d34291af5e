/*
 * Runs a data view query and aggregates one numeric column of its rows into a single context
 * param. doProcess first lets the base class resolve inputs and call execute, then passes the same
 * link on to the chain. execute looks up the view by the node's view code and queries it with the
 * resolved inputs as system params and the Hibernate session stored in the context under _session.
 * It then totals the column across every row and writes the count, sum, average, max or min,
 * rounded half up to the node's scale, under the single output's context param name.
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
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 基于数据视图查询结果进行聚合计算的处理器
 */
@Component("dataviewAggregateProcessRuleable")
public class DataviewAggregateProcessRuleable<T extends RuntimeAggregateDataViewNode>
    extends AbstractLogicRuleable<RuntimeAggregateDataViewNode> implements LogicRuleable<RuntimeAggregateDataViewNode> {

    @Autowired
    private DataViewService dataViewService;

    @Override
    public void doProcess(RuntimeAggregateDataViewNode currentNode, RuleRuntimeContext context,
        RuntimeProcessorLinked runtimeProcessorLinked, ProcessorChain processChain) {
        // Order matters: the aggregate is written into the context params before the chain
        // continues, so nodes processed afterwards can read it.
        super.process(currentNode, runtimeProcessorLinked);
        processChain.doProcessNode(context, runtimeProcessorLinked);
    }

    @Override
    protected void execute(RuntimeAggregateDataViewNode currentNode, Map<String, Object> inputParamValues,
        RuleRuntimeContext context) {
        String viewCode = currentNode.getViewCode();
        Validate.notNull(viewCode, "在基于数据视图的条件判定处理器工作时，未发现指定的codeView信息，请检查配置");
        DataViewEntity currentDataView = dataViewService.findDetailsByCode(viewCode);
        Validate.notNull(currentDataView, "未发现指定的数据视图信息[%s]，请检查!!", viewCode);

        String aggregateField = currentNode.getAggregateField();
        Validate.notBlank(aggregateField, "未设定操作列");

        // 操作类型: 1汇总计数 2汇总求和 3汇总平均值 4最大值 5最小值
        Integer aggregateType = currentNode.getAggregateType();
        Validate.notNull(aggregateType, "操作类型必须设定");
        ExecuteParamModel dataViewParamModel = new ExecuteParamModel();
        dataViewParamModel.setSystemParams(inputParamValues);
        dataViewParamModel.setDataViewCode(currentDataView.getCode());
        // The query runs on the session already placed in the params; without one the node fails
        // before any query is made.
        Validate.notNull(context.getParams().get("_session"), "请检查上下文中session丢失！");
        Session session = (Session) context.getParams().get("_session");
        dataViewParamModel.setSession(session);

        List<JSONObject> result = null;
        try {
            result = dataViewService.executeQuery(dataViewParamModel);
        } catch (RuntimeException e) {
            // Query failures are rethrown as IllegalArgumentException, keeping the original
            // message and cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        Set<RuntimeNodeParams> outputParams = currentNode.getOutputs();
        // Null outputs means the query still runs but nothing is stored; an empty set fails this
        // check because its size is not 1.
        Validate.isTrue(outputParams == null || (outputParams != null && outputParams.size() == 1),
            "运行节点[%s]时，发现其设定的出参不符合要求(要么不设定返回值，要么只设置一个返回值参数)!!", currentNode.getCode());
        if (outputParams == null) {
            return;
        }
        RuntimeNodeParams outputParam = outputParams.iterator().next();
        String contextParamName = outputParam.getContextParamName();
        // Scale defaults to 0, so without one results are rounded to whole numbers; for example, a
        // sum of 10.456 becomes 10.0.
        Integer scale = currentNode.getScale() == null ? 0 : currentNode.getScale();
        // 求和
        BigDecimal sum = new BigDecimal(0);
        // 最大值
        BigDecimal max = null;
        // 最小值
        BigDecimal min = null;
        int count = 0;
        // count ends as the number of rows, which is 0 when the query returned null or no rows.
        for (; result != null && count < result.size(); count++) {
            JSONObject item = result.get(count);
            Double aggregateFieldValue = null;
            try {
                aggregateFieldValue = item.getDouble(aggregateField);
                // A row lacking the column yields null and is reported like a non-numeric value,
                // so every row must carry a number.
                if (aggregateFieldValue == null) {
                    throw new IllegalArgumentException();
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(
                    String.format("在执行数据视图[%s].[%s]时，发现不为数字(或没有设定默认值)的输出结果，请检查数据视图!!", viewCode, aggregateField), e);
            }
            // new BigDecimal(double) keeps the double's exact binary value; rounding happens only
            // at the final setScale.
            sum = sum.add(new BigDecimal(aggregateFieldValue));
            if (max == null || max.doubleValue() < aggregateFieldValue) {
                max = new BigDecimal(aggregateFieldValue);
            }
            if (min == null || min.doubleValue() > aggregateFieldValue) {
                min = new BigDecimal(aggregateFieldValue);
            }
        }
        Map<String, Object> contentMap = context.getParams();
        switch (aggregateType) {
            case 1: // 计数
                contentMap.put(contextParamName, count);
                break;
            case 2: // 总和
                contentMap.put(contextParamName, sum.setScale(scale, RoundingMode.HALF_UP).doubleValue());
                break;
            case 3: // 平均
                // An empty result stores Integer 0 here and in the max and min cases, while
                // non-empty results store a Double.
                if (count == 0) {
                    contentMap.put(contextParamName, 0);
                } else {
                    // Example: values 1, 2 and 2 with scale 2 give 5 divided by 3, which is 1.67.
                    contentMap.put(contextParamName, sum.divide(new BigDecimal(count), scale, RoundingMode.HALF_UP)
                        .setScale(scale, RoundingMode.HALF_UP).doubleValue());
                }
                break;
            case 4:// 最大
                contentMap.put(contextParamName, max == null ? 0 : max.setScale(scale, RoundingMode.HALF_UP).doubleValue());
                break;
            case 5:// 最小
                contentMap.put(contextParamName, min == null ? 0 : min.setScale(scale, RoundingMode.HALF_UP).doubleValue());
                break;
            // Any other aggregate type leaves the context unchanged, even though the query has
            // already run.
            default:
                break;
        }
    }

    @Override
    public Class<RuntimeAggregateDataViewNode> mapping() {
        return RuntimeAggregateDataViewNode.class;
    }
}
