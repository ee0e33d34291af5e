/*
 * Runs a data view query with the node's input values as system parameters, then reduces one
 * numeric column of the returned rows to a count, sum, average, maximum or minimum. The node's
 * aggregate source supplies the view code, column, aggregate type and scale, and all of them are
 * checked before the query runs. The result is written to the rule context under the node's only
 * output parameter. When the node has no outputs the query still runs, but nothing is stored.
 */
package com.torvevio.platform.mars.service.process.executor;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.service.dataview.DataViewService;
import com.torvevio.platform.core.service.dataview.model.ExecuteParamModel;
import com.torvevio.platform.mars.service.cache.RuntimeNode;
import com.torvevio.platform.mars.service.cache.RuntimeNodeParams;
import com.torvevio.platform.mars.service.cache.RuntimeSourceAggregateDataView;
import com.torvevio.platform.mars.service.process.RuleRuntimeContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value = "aggregateDataViewProcessExecutor")
public class AggregateDataViewProcessExecutor implements ProcessExecutor {

    @Autowired
    private DataViewService dataViewService;

    @Override
    public int getSourceType() {
        // Type code under which this executor handles nodes; the other executors shown return 1, 3
        // and 5.
        return 2;
    }

    @Override
    public void execute(RuntimeNode currentNode, Map<String, Object> inputParamValues,
                        RuleRuntimeContext context) {
        String code = currentNode.getCode();

        RuntimeSourceAggregateDataView runtimeSourceAggregateDataView = currentNode.getSourceAggregateDataView();
        Validate.notNull(runtimeSourceAggregateDataView, "运行节点[%s]时，未发现处理源信息，请检查!!", code);
        String viewCode = runtimeSourceAggregateDataView.getViewCode();
        Validate.notNull(viewCode, "在基于数据视图的条件判定处理器工作时，未发现指定的codeView信息，请检查配置");

        // The view is looked up by code, so the query below uses the stored view's own code; a
        // missing view fails here before any query runs.
        DataViewEntity currentDataView = this.dataViewService.findDetailsByCode(viewCode);

        Validate.notNull(currentDataView, "未发现指定的数据视图信息[%s]，请检查!!", viewCode);
        String aggregateField = runtimeSourceAggregateDataView.getAggregateField();
        Validate.notBlank(aggregateField, "未设定操作列");

        Integer aggregateType = runtimeSourceAggregateDataView.getAggregateType();
        Validate.notNull(aggregateType, "操作类型必须设定");

        ExecuteParamModel dataViewParamModel = new ExecuteParamModel();
        dataViewParamModel.setSystemParams(inputParamValues);
        dataViewParamModel.setDataViewCode(currentDataView.getCode());
        List<JSONObject> result = null;
        try {
            // Any runtime failure from the query is rethrown as IllegalArgumentException, keeping
            // the original message and cause.
            result = dataViewService.executeQuery(dataViewParamModel);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        Set<RuntimeNodeParams> outputParams = currentNode.getOutputs();
        // Outputs must be null or hold exactly one parameter; an empty set fails this check.
        Validate.isTrue((outputParams == null)
                || (outputParams != null && outputParams.size() == 1), "运行节点[%s]时，发现其设定的出参不符合要求(要么不设定返回值，要么只设置一个返回值参数)!!",
                code);
        if (outputParams == null) {//在不要求有返回值的情况下，直接退出运行处理即可
            return;
        }
        RuntimeNodeParams outputParam = outputParams.iterator().next();
        String contextParamName = outputParam.getContextParamName();

        // A missing scale means rounding to whole numbers, so a sum of 6.75 is stored as 7.0.
        Integer scale = runtimeSourceAggregateDataView.getScale() == null ? 0 : runtimeSourceAggregateDataView.getScale().intValue();

        BigDecimal sum = new BigDecimal(0);
        BigDecimal max = null;
        BigDecimal min = null;
        int count = 0;
        // The loop index doubles as the row count, so after the loop count equals result.size(),
        // or 0 when the query returned null. Example with column values 1.25, 2.5 and 3 at scale
        // 1: count 3, sum 6.75 stored as 6.8, average 2.25 stored as 2.3, max 3.0, and min 1.25
        // stored as 1.3.
        for (; result != null && count < result.size(); count++) {
            JSONObject item = result.get(count);
            Double aggregateFieldValue = null;
            try{
                // A missing or null column value and a value that getDouble cannot convert both
                // end in the same error naming the view and column, so one bad row stops the whole
                // aggregation.
                aggregateFieldValue = item.getDouble(aggregateField);
                if(aggregateFieldValue == null){
                    throw new IllegalArgumentException();
                }
            }catch (RuntimeException e){
                throw new IllegalArgumentException(String.format("在执行数据视图[%s].[%s]时，发现不为数字(或没有设定默认值)的输出结果，请检查数据视图!!", viewCode, aggregateField), e);
            }
            sum = sum.add(new BigDecimal(aggregateFieldValue));
            // Comparisons use double values; max and min start as null, so the first row sets
            // both.
            if(max == null || max.doubleValue() < aggregateFieldValue){
                max = new BigDecimal(aggregateFieldValue);
            }
            if(min == null || min.doubleValue() > aggregateFieldValue){
                min = new BigDecimal(aggregateFieldValue);
            }

        }

        Map<String, Object> contentMap = context.getParams();
        // An aggregateType outside 1 to 5 matches no case and stores nothing in the context.
        switch (aggregateType) {
            case 1://计数
                contentMap.put(contextParamName, count);
                break;
            case 2://求和
                contentMap.put(contextParamName, sum.setScale(scale, RoundingMode.HALF_UP).doubleValue());
                break;
            case 3://平均值
                if(count == 0){//count是0时，平均值等于0
                    // The average of zero rows is stored as the int 0 instead of dividing by zero.
                    contentMap.put(contextParamName, 0);
                }else{
                    // divide already rounds half-up to the scale, so the following setScale leaves
                    // the value unchanged.
                    contentMap.put(contextParamName, sum.divide(new BigDecimal(count), scale, RoundingMode.HALF_UP).setScale(scale, RoundingMode.HALF_UP).doubleValue());
                }
                break;
            case 4://最大值
                // With no rows, max and min stay null, so null is stored for these two types.
                contentMap.put(contextParamName, max == null ? null : max.setScale(scale, RoundingMode.HALF_UP).doubleValue());
                break;
            case 5://最小值
                contentMap.put(contextParamName, min == null ? null : min.setScale(scale, RoundingMode.HALF_UP).doubleValue());
                break;
        }

    }
}
