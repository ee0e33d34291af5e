/*
 * Turns one filter parameter into an SQL condition fragment plus its bind values, both written
 * into the shared ExecuteContextModel. handleParamCondition sends the operator code to one of four
 * builders: plain comparison, like, in or not in, and two-sided range. Each builder appends text
 * starting with " and " that names the column as wrapper alias dot parameter name, with "?"
 * placeholders. It then adds the bind values in the same order, because the SQL text and the
 * parameter list must stay aligned one to one. Arrays and Iterables are flattened by
 * getArrayValue, and date or timestamp ranges are widened to whole days before binding.
 */
package com.torvevio.platform.core.repository.dataview.analysis;

import com.torvevio.platform.common.enums.ClassTypeNameEnum;
import com.torvevio.platform.core.common.enums.SqlOperatorEnum;
import com.torvevio.platform.core.service.dataview.model.ExecuteContextModel;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * @description: 参数解析类
 */
public class SqlParamAnalysis {
    /**
     * Every call to this constructor throws, so the class is used only through its static methods.
     */
    private SqlParamAnalysis() {
        throw new IllegalStateException("静态类不能实例化");
    }

    /**
     * 处理每个参数中的条件
     *
     * @param executeContext
     *          执行上下文
     * @param paramName    参数名
     * @param paramType    参数类型
     * @param opType       操作符代码
     * @param value        值
     */
    public static void handleParamCondition(ExecuteContextModel executeContext, String paramName, String paramType, String opType, Object value) {
        Validate.notBlank(opType, "操作符类型不能为空");
        // valueOf needs the exact constant name, case-sensitive, and throws
        // IllegalArgumentException for any other code.
        SqlOperatorEnum operator = SqlOperatorEnum.valueOf(opType);
        Validate.notNull(operator, "不支持的操作符：%s", opType);
        // The cases fall through in groups so every operator of a group shares one builder; an
        // operator outside all groups reaches default and throws.
        switch (operator) {
            case EQ:
                // 等于
            case NEQ:
                // 不等于
            case GT:
                // 大于
            case LT:
                // 小于
            case GE:
                // 大于等于
            case LE:
                // 小于等于
                handleNormalCondition(executeContext, paramName, paramType, operator, value);
                break;
            case LLIKE:
                // like
            case RLIKE:
                // like
            case LIKE:
                // like
                handleLikeCondition(executeContext, paramName, paramType, operator, value);
                break;
            case IN:
                // in
            case NIN:
                // not in
                handleInCondition(executeContext, paramName, paramType, operator, value);
                break;
            case LC_RC:
                // >=...<=
            case LO_RC:
                // >...<=
            case LO_RO:
                // >...<
            case LC_RO:
                // >=...<
            case BETWEEN:
                // between
                handleRegionCondition(executeContext, paramName, paramType, operator, value);
                break;
            default:
                throw new IllegalArgumentException(String.format("不支持的操作符:%s", operator.getOprtValue()));
        }
    }

    /**
     * 处理普通的条件
     *
     * @param executeContext
     *          执行上下文
     * @param paramName    参数名
     * @param paramType    参数类型
     * @param operator    操作符代码
     * @param value        值
     */
    private static void handleNormalCondition(ExecuteContextModel executeContext, String paramName, String paramType, SqlOperatorEnum operator, Object value) {
        // 格式化参数
        Object formatValue = SqlParamFormater.format(paramType, value);
        // The value is formatted by parameter type before binding; alias t and parameter age give
        // " and t.age ", then the operator text, then " ?".
        String sqlAlias = executeContext.getWrapperSqlAlias();
        String condition = String.format(" and %s.%s %s %s", sqlAlias, paramName, operator.getOprtValue(), "?");
        executeContext.appendExecuteSql(condition);
        // Exactly one value is bound for the single placeholder, after the SQL text, keeping the
        // two in step.
        executeContext.addExecuteSqlParameter(formatValue);
    }

    /**
     * The wildcard is joined to the placeholder inside SQL by concatSql from the context's
     * SqlAnalysis, so the value is bound as plain text via toString, and null is bound as null.
     */
    private static void handleLikeCondition(ExecuteContextModel executeContext, String paramName, String paramType, SqlOperatorEnum operator, Object value) {
        SqlAnalysis sqlAnalysis = executeContext.getSqlAnalysis();
        String sqlAlias = executeContext.getWrapperSqlAlias();
        String concat;
        // LLIKE puts the wildcard literal before the placeholder, RLIKE after it and LIKE on both
        // sides; any other operator throws.
        switch (operator) {
            case LLIKE:
                concat = sqlAnalysis.concatSql("'%%'", "?");
                break;
            case RLIKE:
                concat = sqlAnalysis.concatSql("?", "'%%'");
                break;
            case LIKE:
                concat = sqlAnalysis.concatSql("'%%'", "?", "'%%'");
                break;
            default:
                throw new IllegalArgumentException(String.format("不支持的操作符:%s", operator.getOprtValue()));

        }
        String condition = String.format(" and %s.%s like %s", sqlAlias, paramName, concat);
        executeContext.appendExecuteSql(condition);
        executeContext.addExecuteSqlParameter(value == null ? value : value.toString());
    }

    /**
     * 处理 in 条件
     *
     * @param executeContext
     *          执行上下文
     * @param paramName    参数名
     * @param paramType    参数类型
     * @param operator    操作符代码
     * @param value        值
     */
    private static void handleInCondition(ExecuteContextModel executeContext, String paramName, String paramType, SqlOperatorEnum operator, Object value) {
        // A single non-collection value becomes a one-element list, so the replace string below
        // always takes the parenthesized branch; three values give (?,?,?).
        List<Object> values = getArrayValue(value);

        String sqlAlias = executeContext.getWrapperSqlAlias();
        // handleAndGetParamReplaceStr binds the values itself and fails through Validate.notEmpty
        // on an empty list, before any SQL is appended.
        String replace = handleAndGetParamReplaceStr(executeContext, paramName, paramType, values);
        String condition = String.format(" and %s.%s %s %s ", sqlAlias, paramName, operator.getOprtValue(), replace);
        executeContext.appendExecuteSql(condition);
    }

    /**
     * 处理区间条件, 例如 between >... 等
     *
     * @param executeContext
     *        执行上下文
     * @param paramName    参数名
     * @param paramType    参数类型
     * @param operator    操作符代码
     * @param value        值
     */
    private static void handleRegionCondition(ExecuteContextModel executeContext, String paramName, String paramType, SqlOperatorEnum operator, Object value) {
        String sqlAlias = executeContext.getWrapperSqlAlias();

        // Range operators need exactly two values, lower then upper: null or a scalar fails here,
        // and an array or Iterable of any other length fails on the size check.
        Validate.isTrue(isArray(value), "参数【%s】在使用操作符【%s】时传入的参数【%s】非两位数组", paramName, operator.getOprtValue(), value);
        List<Object> values = getArrayValue(value);
        Validate.isTrue(values.size() == 2, "参数【%s】在使用操作符【%s】时传入的参数【%s】非两位数组", paramName, operator.getOprtValue(), value);

        String format;
        // The four bracket templates name the column twice, once per bound; BETWEEN names it once.
        switch (operator) {
            case LC_RC:
                // 左闭右闭
                format = " and %s.%s >= ? and %s.%s <= ? ";
                break;
            case LO_RC:
                // 左开右闭
                format = " and %s.%s > ? and %s.%s <= ? ";
                break;
            case LO_RO:
                // 左开右开
                format = " and %s.%s > ? and %s.%s < ? ";
                break;
            case LC_RO:
                // 左闭右开
                format = " and %s.%s >= ? and %s.%s < ? ";
                break;
            case BETWEEN:
                // between
                format = " and %s.%s between ? and ? ";
                break;
            default:
                throw new IllegalArgumentException(String.format("不支持的操作符:%s", operator.getOprtValue()));
        }
        // 组装SQL
        String condition;
        // The argument count must match the template: two for BETWEEN, four otherwise; alias t,
        // column age and LC_RO give " and t.age >= ? and t.age < ? ".
        if (operator.equals(SqlOperatorEnum.BETWEEN)) {
            condition = String.format(format, sqlAlias, paramName);
        } else {
            condition = String.format(format, sqlAlias, paramName, sqlAlias, paramName);
        }
        executeContext.appendExecuteSql(condition);

        // 处理日期类型
        // 将开始时间和结束时间格式化为 2018-00-00 00:00:00至2018-00-00 23:59:59
        ClassTypeNameEnum classType = ClassTypeNameEnum.valueOfClassName(paramType);
        if (classType != null && (classType == ClassTypeNameEnum.DATE || classType == ClassTypeNameEnum.TIMESTAMP)) {
            values = handleRegionDateValues(values);
        }

        // Binds the two bounds in list order, matching the two placeholders appended above.
        for (Object v : values) {
            // 设置参数
            executeContext.addExecuteSqlParameter(SqlParamFormater.format(paramType, v));
        }
    }

    /**
     * 将开始时间和结束时间格式化为 2018-00-00 00:00:00至2018-00-00 23:59:59
     *
     * @param values 值列表
     * @return 处理完成的值列表
     */
    private static List<Object> handleRegionDateValues(List<Object> values) {
        // The formatDate results serve only as the calendar base; a bound whose result is null or
        // not a Date stays as the original element.
        Object start = SqlParamFormater.formatDate(values.get(0));
        Object end = SqlParamFormater.formatDate(values.get(1));
        if (start != null && Date.class.isAssignableFrom(start.getClass())) {
            // Calendar.getInstance uses the JVM default time zone, so day boundaries follow that
            // zone; a start at 14:20 becomes 00:00:00.000 the same day.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) start);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Setting into values changes the fresh ArrayList built by getArrayValue, not the
            // caller's original array or collection.
            values.set(0, calendar.getTime());
        }

        // The end bound moves to 23:59:59.999 of its day, so an inclusive upper comparison covers
        // the whole day.
        if (end != null && Date.class.isAssignableFrom(end.getClass())) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) end);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            values.set(1, calendar.getTime());
        }
        return values;
    }

    /**
     * 将传入的参数对象转换为 sql 替换值
     *
     * @param executeContext
     *          执行上下文
     * @param paramName    参数名称
     * @param paramType    参数类型
     * @param value        值
     * @return sql 中的占位符字符串
     */
    public static String handleAndGetParamReplaceStr(ExecuteContextModel executeContext, String paramName, String paramType, Object value) {
        // A null value binds one null and yields a single placeholder.
        if (value == null) {
            executeContext.addExecuteSqlParameter(value);
            return "?";
        }
        // A scalar is formatted and bound as one value with a bare placeholder, without
        // parentheses.
        if (!value.getClass().isArray() && !Iterable.class.isAssignableFrom(value.getClass())) {
            executeContext.addExecuteSqlParameter(SqlParamFormater.format(paramType, value));
            return "?";
        }
        // Arrays and Iterables give one placeholder and one formatted value per element, in
        // iteration order, wrapped in parentheses; an empty one throws naming the parameter.
        List<Object> values = getArrayValue(value);
        Validate.notEmpty(values, "传入的参数为空：%s", paramName);
        StringBuilder replace = new StringBuilder();
        replace.append("(");
        List<String> holders = new ArrayList<>();
        for (Object obj : values) {
            holders.add("?");
            executeContext.addExecuteSqlParameter(SqlParamFormater.format(paramType, obj));
        }
        replace.append(StringUtils.join(holders, ","));
        replace.append(")");
        return replace.toString();
    }

    /**
     * True for any array, primitive arrays included, and any Iterable; false for null and scalars.
     */
    private static boolean isArray(Object value) {
        if (value == null) {
            return false;
        }
        return value.getClass().isArray() || Iterable.class.isAssignableFrom(value.getClass());
    }

    /**
     * 将值转为数组
     *
     * @param value 值
     * @return 数组
     */
    private static List<Object> getArrayValue(Object value) {
        // Returns a new list, never the input; value must not be null, since its class is read at
        // once.
        List<Object> values = new ArrayList<>();
        if (value.getClass().isArray()) {
            // 逐个取出数组元素, 基本类型数组同样适用, 否则取到的数据一直是一层数组
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                values.add(Array.get(value, i));
            }
        } else if (Iterable.class.isAssignableFrom(value.getClass())) {
            Iterable<Object> iterable = (Iterable<Object>) value;
            iterable.forEach(values::add);
        } else {
            values.add(value);
        }
        return values;
    }
}
