/*
 * Turns data-view filter definitions into SQL predicates and bound parameter values, and records
 * both in a shared context map keyed by SQLCorrelationEnum. buildSQLConditions wraps RESULT_SQL as
 * a subquery. For each filter whose field appears in the request parameters, it picks a builder by
 * operator type. Each builder appends a clause with ? placeholders to RESULT_SQL and adds one
 * SQLParamModel per placeholder to the CONDITION_VALUES set. Every value takes its index from the
 * COUNTER entry, so placeholders and values line up as long as each clause is appended together
 * with its values.
 */
package com.torvevio.platform.formengine.starter.repository.dataview.analysis;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.formengine.entity.DataViewFilterEntity;
import com.torvevio.platform.formengine.starter.common.enums.SQLCorrelationEnum;
import com.torvevio.platform.formengine.starter.common.utils.ParamsAnalysisUtil;
import com.torvevio.platform.formengine.starter.service.dataview.model.SQLParamModel;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParams;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParamsModel;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.cglib.beans.BeanCopier;
import org.springframework.util.CollectionUtils;

/**
 * SQL过滤条件处理
 *
 */
class SQLConditionFilterAnalysis {

    private SQLConditionFilterAnalysis() {

    }

    /**
     * The map must already hold RESULT_SQL, a LinkedHashSet under CONDITION_VALUES and an Integer
     * COUNTER, and it is modified in place and returned. With no filters, or no filter matched by
     * a parameter, the SQL is returned unwrapped.
     */
    static Map<SQLCorrelationEnum, Object> buildSQLConditions(Set<DataViewFilterEntity> filters, Map<SQLCorrelationEnum, Object> map, KuiperInvokeParams params) {
        Validate.isTrue(!CollectionUtils.isEmpty(map), "SQL分析时，上下文信息不能为空，请检查!!");
        if (CollectionUtils.isEmpty(filters)) {
            return map;
        }
        // Only filters whose field name is a key of params become conditions; the rest are
        // ignored.
        Set<DataViewFilterEntity> conditionSets = filters.stream().filter(e -> params.containsKey(e.getField().getFieldName())).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(conditionSets)) {
            return map;
        }
        //将原SQL包装为子查询，便于追加条件
        String sql = map.get(SQLCorrelationEnum.RESULT_SQL).toString();
        // Wrapping under the fixed alias with "where 1=1" lets every builder start its clause with
        // " and" and refer to columns as alias.column.
        map.put(SQLCorrelationEnum.RESULT_SQL, String.format("select %s from (%s) %s where 1=1 ", "*", sql, "s01y01s01"));
        for (DataViewFilterEntity filter : conditionSets) {
            String fieldName = filter.getField().getFieldName();
            KuiperInvokeParamsModel model = params.get(fieldName);
            // The operator comes from the filter definition, not the caller, and it overwrites
            // whatever the shared params entry held.
            model.setOprtType(filter.getOpType());
            model.setParamName(fieldName);
            analysisConditions(model, map);
        }
        return map;
    }


    private static void analysisConditions(KuiperInvokeParamsModel model, Map<SQLCorrelationEnum, Object> map) {
        //进行过滤
        Object compareValue = model.getCompareValue();
        // The first check fails only when both the value and the operator are missing. The
        // following branch then requires an operator when a value is given, or a sort type when it
        // is not.
        Validate.isTrue(compareValue != null || !StringUtils.isBlank(model.getOprtType()), "%s参数值不能为空或不是排序字段", model.getParamName());
        if (compareValue != null) {
            Validate.isTrue(StringUtils.isNotBlank(model.getOprtType()), "%s参数值没有操作符信息", model.getParamName());
        } else {
            Validate.isTrue(StringUtils.isNotBlank(model.getSortType()), "%s参数值没有操作符信息或没有排序类型", model.getParamName());
        }

        // The checks run in this order and the first match wins; anything unmatched is treated as
        // a plain single-value comparison.
        if (model.isLikeOprt(model.getOprtType())) {
            analysisLikeConditions(model, map);
        } else if (model.isBetweenOprt(model.getOprtType())) {
            analysisBetweenConditions(model, map);
        } else if (model.isInOprt(model.getOprtType())) {
            analysisInConditions(model, map);
        } else if (model.nullOprt(model.getOprtType())) {
            analysisNullConditions(model, map);
        } else if (model.isRegionOprt(model.getOprtType())) {
            analysisRegionConditions(model, map);
        } else {
            analysisOtherConditions(model, map);
        }
    }

    private static void addConditionValue(KuiperInvokeParamsModel model, Map<SQLCorrelationEnum, Object> map) {
        //直接加入到条件值中
        Set<SQLParamModel> values = (LinkedHashSet<SQLParamModel>) map.get(SQLCorrelationEnum.CONDITION_VALUES);
        SQLParamModel spm = new SQLParamModel();
        spm.setParamName(model.getParamName());
        spm.setValue(model.getCompareValue());
        spm.setMappingType(model.getMappingType());
        spm.setTransferType(1);
        setCouter(spm, map);
        values.add(spm);
    }

    private static void setCouter(SQLParamModel spm, Map<SQLCorrelationEnum, Object> map) {
        //设置计数器
        Integer count = (Integer) map.remove(SQLCorrelationEnum.COUNTER);
        // The post-increment stores the old counter on the value and puts back the next one. For
        // example, COUNTER 3 gives this value index 3 and leaves 4. COUNTER must be present or
        // unboxing fails.
        spm.setIndex(count++);
        map.put(SQLCorrelationEnum.COUNTER, count);
    }

    private static void addConditionSQL(String conditionSQL, Map<SQLCorrelationEnum, Object> map) {
        //追加到SQL中
        String oldVal = map.remove(SQLCorrelationEnum.RESULT_SQL).toString();
        String newVal = oldVal + conditionSQL;
        map.put(SQLCorrelationEnum.RESULT_SQL, newVal);
    }

    /**
     * LIKE
     * LLIKE
     * RLIKE
     */
    private static void analysisLikeConditions(KuiperInvokeParamsModel model, Map<SQLCorrelationEnum, Object> map) {
        // Inside String.format, "%%" produces a literal %. For LIKE on field name the clause is "
        // and s01y01s01.name like concat('%', ?, '%')"; LLIKE keeps only the leading wildcard and
        // RLIKE only the trailing one.
        String sql = "";
        StringBuilder sb = new StringBuilder();
        switch (model.getOprtType()) {
            case "LIKE":
                sql = String.format(sb.append(" and %s.%s like concat('%%', %s, '%%')").toString(), "s01y01s01", model.getParamName(), "?");
                break;
            case "LLIKE":
                sql = String.format(sb.append(" and %s.%s like concat('%%', %s)").toString(), "s01y01s01", model.getParamName(), "?");
                break;
            case "RLIKE":
                sql = String.format(sb.append(" and %s.%s like concat(%s, '%%')").toString(), "s01y01s01", model.getParamName(), "?");
                break;
            default:
                break;
        }
        addConditionSQL(sql, map);
        addConditionValue(model, map);
    }

    /**
     * IN类条件
     */
    private static void analysisInConditions(KuiperInvokeParamsModel model, Map<SQLCorrelationEnum, Object> map) {
        List<Object> list = (List<Object>) model.getCompareValue();
        Validate.notNull(list, "前端传入的数组值不能为空");
        // An empty list is rejected because it would produce "in ()".
        Validate.isTrue(list.size() >= 1, "前端传入的数组值有误");
        StringBuilder inPatternBuilder = new StringBuilder("");
        // One "?," per element, then the trailing comma is cut. Three elements give "?,?,?".
        for (int i = 0; i < list.size(); i++) {
            inPatternBuilder.append("?,");
        }
        String inPattern = inPatternBuilder.toString();
        //去掉末尾多余的逗号
        String sql = " and s01y01s01." + model.getParamName() + " " + getOprtTypeValue(model.getOprtType()) + "(" + StringUtils.left(inPattern, inPattern.length() - 1) + ")";
        addConditionSQL(sql, map);
        addConditionArray(model, map, list.size());
    }

    /**
     * BETWEEN类条件
     */
    private static void analysisBetweenConditions(KuiperInvokeParamsModel model, Map<SQLCorrelationEnum, Object> map) {
        // Exactly two values must follow, which addConditionArray enforces. matchBetween converts
        // them, and for dates it widens the range to whole days.
        String sql = String.format(" and %s.%s between %s and %s", "s01y01s01",
                model.getParamName(), "?", "?");
        addConditionSQL(sql, map);
        addConditionArray(model, map, 2);
    }

    /**
     * 空值判断条件
     */
    private static void analysisNullConditions(KuiperInvokeParamsModel model, Map<SQLCorrelationEnum, Object> map) {
        // Null checks take no value, so nothing is added to CONDITION_VALUES and the counter stays
        // unchanged.
        String sql = String.format(" and %s.%s %s", "s01y01s01",
                model.getParamName(), getOprtTypeValue(model.getOprtType()));
        addConditionSQL(sql, map);
    }

    /**
     * LC_RC
     * LO_RO
     * LC_RO
     * LO_RC
     */
    private static void analysisRegionConditions(KuiperInvokeParamsModel model, Map<SQLCorrelationEnum, Object> map) {
        // A false result means one bound was null and a one-sided condition has already been
        // added, so the two-sided clause must be skipped.
        Boolean flag = analysisSpecialSituation(model, map);
        if (!flag) {
            return;
        }
        String sql = "";
        switch (model.getOprtType()) {
            case "LC_RC":
                // The L half picks the lower-bound operator (LC gives >=, LO gives >), and the R
                // half picks the upper-bound operator (RC gives <=, RO gives <).
                sql = String.format(" and %s.%s >= %s and %s.%s <= %s", "s01y01s01",
                        model.getParamName(), "?", "s01y01s01", model.getParamName(), "?");
                break;
            case "LO_RO":
                sql = String.format(" and %s.%s > %s and %s.%s < %s", "s01y01s01",
                        model.getParamName(), "?", "s01y01s01", model.getParamName(), "?");
                break;
            case "LC_RO":
                sql = String.format(" and %s.%s >= %s and %s.%s < %s", "s01y01s01",
                        model.getParamName(), "?", "s01y01s01", model.getParamName(), "?");
                break;
            case "LO_RC":
                sql = String.format(" and %s.%s > %s and %s.%s <= %s", "s01y01s01",
                        model.getParamName(), "?", "s01y01s01", model.getParamName(), "?");
                break;
            default:
                break;
        }
        addConditionSQL(sql, map);
        addConditionArray(model, map, 2);

    }

    /**
     * 其余比较操作符
     */
    private static void analysisOtherConditions(KuiperInvokeParamsModel model, Map<SQLCorrelationEnum, Object> map) {
        String sql = String.format(" and %s.%s %s %s", "s01y01s01",
                model.getParamName(), getOprtTypeValue(model.getOprtType()), "?");
        addConditionSQL(sql, map);
        addConditionValue(model, map);
    }

    /**
     * 没有传入边界的特殊处理
     */
    private static Boolean analysisSpecialSituation(KuiperInvokeParamsModel model, Map<SQLCorrelationEnum, Object> map) {
        // The array must be a JSONArray; a null array fails here before any clause is written.
        Validate.isTrue(SQLParamModel.isSupportBaseClassType(model.getMappingType()),
                "%s传入的mappingType值不是Nebula支持的类型", model.getMappingType());
        // Only the first null element counts. The other element and the other half of the operator name are used. For
        // example, LC_RO with [null, 10] becomes LT 10, and with [5, null] it becomes GE 5.
        JSONArray list = (JSONArray) model.getCompareValue();
        Validate.notNull(list, "传入数组不能为空");
        Boolean allHasValue = true;
        Integer index = null;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == null) {
                index = 1 - i;
                allHasValue = false;
                break;
            }
        }
        if (index != null) {
            //某一边界为空时，退化为单边比较条件
            KuiperInvokeParamsModel kipm = new KuiperInvokeParamsModel();
            // The copy carries the operator and mapping type, so the original model is left
            // unchanged for the caller.
            BeanCopier beanCopier = BeanCopier.create(KuiperInvokeParamsModel.class, KuiperInvokeParamsModel.class, false);
            beanCopier.copy(model, kipm, null);
            kipm.setCompareValue(list.get(index));
            String oprtType = kipm.getOprtType();
            // With the index of the non-null bound, oprtTypes[index] chooses the half of the
            // operator that belongs to that bound.
            String[] oprtTypes = StringUtils.split(oprtType, "_");
            String currentStrType = oprtTypes[index];
            switch (currentStrType) {
                case "LO":
                    kipm.setOprtType(KuiperInvokeParamsModel.OprtCharType.GT.name());
                    break;
                case "LC":
                    kipm.setOprtType(KuiperInvokeParamsModel.OprtCharType.GE.name());
                    break;
                case "RO":
                    kipm.setOprtType(KuiperInvokeParamsModel.OprtCharType.LT.name());
                    break;
                case "RC":
                    kipm.setOprtType(KuiperInvokeParamsModel.OprtCharType.LE.name());
                    break;
                default:
                    break;
            }

            // The single-sided clause goes through the same path as plain comparisons, so its
            // operator text comes from OprtCharType.
            analysisOtherConditions(kipm, map);
        }
        return allHasValue;
    }

    private static void addConditionArray(KuiperInvokeParamsModel model, Map<SQLCorrelationEnum, Object> map, int arrLength) {
        Validate.isTrue(SQLParamModel.isSupportBaseClassType(model.getMappingType()),
                "%s传入的mappingType值不是Nebula支持的类型", model.getMappingType());
        JSONArray list = (JSONArray) model.getCompareValue();
        Validate.notNull(list, "传入数组不能为空");
        // The element count must match the number of placeholders the caller already appended, or
        // values would shift against later placeholders.
        Validate.isTrue(list.size() == arrLength, "传入的数组值有错误");
        for (int index = 0; index < list.size(); index++) {
            // Each element gets its own copy of the model, so conversions in matchBetween do not
            // leak into the shared parameter entry or into the next element.
            KuiperInvokeParamsModel kipm = new KuiperInvokeParamsModel();
            BeanCopier beanCopier = BeanCopier.create(KuiperInvokeParamsModel.class, KuiperInvokeParamsModel.class, false);
            beanCopier.copy(model, kipm, null);
            kipm.setCompareValue(list.get(index));
            matchBetween(kipm, index);
            addConditionValue(kipm, map);
        }
    }

    private static String getOprtTypeValue(String oprtType) {
        return KuiperInvokeParamsModel.OprtCharType.getOprtValue(oprtType);
    }

    /**
     * 自动匹配map中不同数据类型的值
     */
    private static void matchBetween(KuiperInvokeParamsModel model, int index) {
        // Only between operators get type conversion. IN and region values are added as they came
        // in.
        if (!model.isBetweenOprt(model.getOprtType())) {
            return;
        }
        Object res = ParamsAnalysisUtil.doTrans(model.getCompareValue(), model.getMappingType());
        // A null conversion result fails with the value and mapping type in the message.
        Validate.notNull(res, "转换数据异常，值%s，类型%s，请检查!!", model.getCompareValue(), model.getMappingType());
        // BigDecimal is tested first, so a numeric result is kept as a number even if the mapping
        // type named another numeric class.
        if (res instanceof BigDecimal) {
            model.setCompareValue(res);
            model.setMappingType("java.math.BigDecimal");
        } else if (StringUtils.equals(model.getMappingType(),"java.util.Date")) {
            String dateString = DateFormatUtils.format((Date) res, "yyyy-MM-dd");
            // Index 0 is the lower bound and gets the start of the day; index 1 gets the end of
            // the day, so a range ending on a date covers that whole date.
            if (index == 0) {
                dateString += " 00:00:00";
            } else {
                dateString += " 23:59:59";
            }
            model.setCompareValue(dateString);
            model.setMappingType("java.lang.String");
        } else if (res instanceof String) {
            model.setCompareValue(res);
            model.setMappingType("java.lang.String");
        } else {
            model.setCompareValue(res);
            model.setMappingType(model.getMappingType());
        }
    }
}
