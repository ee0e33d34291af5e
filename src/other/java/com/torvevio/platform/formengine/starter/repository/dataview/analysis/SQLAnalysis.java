/*
 * Builds an executable SQL statement and its bind values from a data view's source SQL, its filter
 * and system-parameter definitions and the invocation parameters. `analysis` runs four static
 * helper passes in a fixed order: system parameters, conditions, order by, then paging. Every pass
 * reads and writes one shared map keyed by `SQLCorrelationEnum`, which carries the SQL text, two
 * ordered sets of `SQLParamModel` and a counter. Afterwards a caller may store preset values with
 * `setPresets`, then pass a JPA `Query` or JDBC `PreparedStatement` to `processSQLParams`, which
 * converts each collected model and binds it at the model's own index.
 */
package com.torvevio.platform.formengine.starter.repository.dataview.analysis;

import com.torvevio.platform.formengine.entity.DataViewEntity;
import com.torvevio.platform.formengine.entity.DataViewFilterEntity;
import com.torvevio.platform.formengine.entity.DataViewSystemEntity;
import com.torvevio.platform.formengine.starter.common.enums.SQLCorrelationEnum;
import com.torvevio.platform.formengine.starter.common.utils.ParamsAnalysisUtil;
import com.torvevio.platform.formengine.starter.service.dataview.model.SQLParamModel;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParams;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.Query;

import org.apache.commons.lang3.Validate;
import org.springframework.data.domain.Pageable;
import org.springframework.util.CollectionUtils;

/**
 * SQL分析
 */
public class SQLAnalysis {

    /**
     * SQL条件中使用的空字符串
     */
    public static final String EMPTY_CHAR = "";

    /**
     * SQL系统参数匹配正则
     */
    public static final String SYSTEM_PARAM_PATTERN = "\\{\\:[a-zA-Z]{1}\\w*\\}";

    /** sql 字符替换 */
    public static final String ALIAS_STRING = "s01y01s01";

    /**
     * 权限类型数量
     */
    public static final Integer AUTH_TYPE_COUNT = 5;

    /** 占位符 ?，用于jpa和ps */
    public static final String PLACE_HOLDER = "?";

    /**
     * Stored from the constructor, handed unchanged to the paging pass and returned by
     * `getPageable`.
     */
    private Pageable pageable;

    /**
     * No code here assigns this field, so the paging pass always receives "MYSQL".
     */
    private String dbType = "MYSQL";

    /** dataView */
    private DataViewEntity dataView;

    /**
     * 条件参数
     */
    private Set<DataViewFilterEntity> filters;

    /**
     * 系统参数
     */
    private Set<DataViewSystemEntity> systemParams;

    /**
     * 调用参数
     */
    private KuiperInvokeParams params;

    /**
     * 处理结果，key为SQLCorrelationEnum的枚举
     */
    private Map<SQLCorrelationEnum, Object> result;

    /**
     * Arguments are kept by reference, not copied, and the result map is seeded at once so
     * `getResult` never returns null, even before `analysis` runs.
     */
    public SQLAnalysis(DataViewEntity dataView, Set<DataViewFilterEntity> filters, Set<DataViewSystemEntity> systemParams, KuiperInvokeParams params, Pageable pageable) {
        this.dataView = dataView;
        this.filters = filters;
        this.systemParams = systemParams;
        this.params = params;
        this.pageable = pageable;
        result = this.initMap();
    }

    /**
     * Every key the passes read is present from the start: an empty SQL string, two
     * insertion-ordered sets with initial capacity 4, and `COUNTER` at 1, the same base as JDBC
     * positional parameter indexes. `PRESETS` is only added by `setPresets`.
     */
    private static Map<SQLCorrelationEnum, Object> initMap() {
        Map<SQLCorrelationEnum, Object> map = new HashMap<>();
        map.put(SQLCorrelationEnum.RESULT_SQL, EMPTY_CHAR);
        map.put(SQLCorrelationEnum.CONDITION_VALUES, new LinkedHashSet<SQLParamModel>(4));
        map.put(SQLCorrelationEnum.SYSTEM_PARAM_VALUES, new LinkedHashSet<SQLParamModel>(4));
        map.put(SQLCorrelationEnum.COUNTER, 1);
        return map;
    }

    /**
     * 分析
     */
    public void analysis() {
        // The raw source SQL goes into `RESULT_SQL` before any pass runs, so each helper finds a
        // usable statement in the map as well as in its argument.
        String sql = dataView.getSourceSql();
        result.put(SQLCorrelationEnum.RESULT_SQL, sql);
        // The order matters because each later pass works on whatever SQL and parameter sets the
        // earlier ones left in the shared map. Moving a call changes what the next pass sees.
        this.systemParamAnalysis(sql);
        this.conditionsAnalysis();
        this.orderbyAnalysis();
        this.pageAnalysis();
    }

    /**
     * 包含分页分析
     */
    private void pageAnalysis() {
        // The paging pass is last, so it receives the SQL after conditions and ordering have been
        // applied.
        SQLPageAnalysis.pageAnalysis(dbType, this.pageable, this.result);
    }

    /**
     * 支持字段动态的orderby处理
     */
    private void orderbyAnalysis() {
        SQLOrderbyAnalysis.buildSQLConditionsOrderBy(this.filters, this.params, result);
    }

    /**
     * 系统参数解析
     */
    private void systemParamAnalysis(String sqlOrSourceSQL) {
        SQLSystemParamAnalysis.buildSystemParamAnalysis(this.systemParams, this.params, result, sqlOrSourceSQL);
    }

    /**
     * 条件参数解析
     */
    private void conditionsAnalysis() {
        SQLConditionFilterAnalysis.buildSQLConditions(this.filters, this.result, this.params);
    }

    /**
     * 获取
     *
     * @return
     */
    public Map<SQLCorrelationEnum, Object> getResult() {
        return this.result;
    }

    /**
     * 设置预设置的系统参数value
     *
     * @param systems
     */
    public void setPresets(Map<String, Object> systems) {
        // Copies into a fresh map, so a null or empty argument still stores an empty map, and
        // later changes to the caller's map do not reach the stored presets. Keys must follow the
        // "paramName|SourceSimpleName" form that `getPresetByParamName` builds.
        Map<String, Object> values = new HashMap<>();
        if (!CollectionUtils.isEmpty(systems)) {
            values.putAll(systems);
        }
        result.put(SQLCorrelationEnum.PRESETS, values);
    }

    /**
     * 处理SQL参数值
     *
     * @param object
     */
    public void processSQLParams(Object object) {
        // `Validate.notNull` throws `NullPointerException` with this message.
        Validate.notNull(object, "传入的Query或PreparedStatement对象不能为空！");
        // The casts require the seeded `LinkedHashSet` instances to still be stored under these
        // keys when this runs. It is meant to run after `analysis` has filled them.
        Set<SQLParamModel> systemPart = (LinkedHashSet<SQLParamModel>) this.result.get(SQLCorrelationEnum.SYSTEM_PARAM_VALUES);
        Set<SQLParamModel> conditionPart = (LinkedHashSet<SQLParamModel>) this.result.get(SQLCorrelationEnum.CONDITION_VALUES);
        // System parameters are bound before condition parameters. The placeholder position still
        // comes from each model's `getIndex`, not from iteration order, so two models with the
        // same index leave the later value bound.
        if (!CollectionUtils.isEmpty(systemPart)) {
            this.setSQLParams(object, systemPart);
        }
        if (!CollectionUtils.isEmpty(conditionPart)) {
            this.setSQLParams(object, conditionPart);
        }
    }

    /**
     * Any object that is not a JPA `Query` is cast to `PreparedStatement`, so another type fails
     * with `ClassCastException`. A model whose conversion yields null stops binding with
     * `NullPointerException`, for example transfer type 3 with no matching preset.
     */
    private void setSQLParams(Object obj, Set<SQLParamModel> params) {
        for (SQLParamModel model : params) {
            Object value = this.transData(model);
            Validate.notNull(value, "转换结果不能为空！");
            if (obj instanceof Query) {
                matchJPAParamType((Query) obj, value, model);
            } else {
                matchPreparedStatementParamType((PreparedStatement) obj, value, model);
            }
        }
    }

    /**
     * 转换值
     *
     * @param model
     * @return
     */
    private Object transData(SQLParamModel model) {
        // Transfer types 1 and 2 convert the model's raw value through `ParamsAnalysisUtil` using
        // its mapping type. Type 3 reads a preset value. Any other type yields null, which
        // `setSQLParams` rejects.
        switch (model.getTransferType()) {
            case 1:
            case 2:
                return ParamsAnalysisUtil.doTrans(model.getValue(), model.getMappingType());
            case 3:
                return this.getPresetByParamName(model);
            default:
                break;
        }
        return null;
    }

    /**
     * 获取
     *
     * @param model
     * @return
     */
    private Object getPresetByParamName(SQLParamModel model) {
        // 获取预先设置好的参数设置值
        Map<String, Object> presets = (Map<String, Object>) this.result.get(SQLCorrelationEnum.PRESETS);
        // Covers both cases: `setPresets` never called (the key is absent and the lookup returns
        // null) and called with nothing.
        if (CollectionUtils.isEmpty(presets)) {
            return null;
        }
        // Example: a model with param name "userId" whose source's simple name is "Ctx" looks up
        // "userId|Ctx". A missing key returns null.
        return presets.get(model.getParamName() + "|" + model.getSource().getSimpleName());
    }

    /**
     * Chooses a `setParameter` overload from the runtime class of the value. Numbers are narrowed
     * through `Number`, `String` and `Character` are bound as text, and `Boolean`, `Date` and
     * `BigDecimal` are passed as they are. Any failure while binding is rethrown as
     * `IllegalArgumentException` whose message carries only the parameter name.
     */
    public static void matchJPAParamType(Query query, Object value, SQLParamModel model) {
        Validate.notNull(value, "传入对象不能为空！");
        Class<?> clz = value.getClass();
        // Matching is on the exact class name, so subclasses miss. A `java.sql.Timestamp` value,
        // for example, does not match "java.util.Date" and reaches the default branch.
        switch (clz.getName()) {
            case "java.lang.String":
                try {
                    query.setParameter(model.getIndex(), value.toString());
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "int":
            case "java.lang.Integer":
                try {
                    query.setParameter(model.getIndex(), ((Number) value).intValue());
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "double":
            case "java.lang.Double":
                try {
                    query.setParameter(model.getIndex(), ((Number) value).doubleValue());
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "float":
            case "java.lang.Float":
                try {
                    query.setParameter(model.getIndex(), ((Number) value).floatValue());
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "long":
            case "java.lang.Long":
                try {
                    query.setParameter(model.getIndex(), ((Number) value).longValue());
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "short":
            case "java.lang.Short":
                try {
                    query.setParameter(model.getIndex(), ((Number) value).shortValue());
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "byte":
            case "java.lang.Byte":
                try {
                    query.setParameter(model.getIndex(), ((Number) value).byteValue());
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "boolean":
            case "java.lang.Boolean":
                try {
                    query.setParameter(model.getIndex(), value);
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "char":
            case "java.lang.Character":
                try {
                    query.setParameter(model.getIndex(), value.toString());
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "java.util.Date":
                try {
                    query.setParameter(model.getIndex(), value);
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "java.math.BigDecimal":
                try {
                    query.setParameter(model.getIndex(), value);
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            default:
                // Any value class not listed above ends binding with this exception.
                throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!未知的类型!!");
        }
    }

    /**
     * Same dispatch as the JPA variant, but each case calls the typed JDBC setter for the value's
     * class, with the same exact-name matching and the same exception wrapping.
     */
    public static void matchPreparedStatementParamType(PreparedStatement st, Object value, SQLParamModel model) {
        Validate.notNull(value, "传入对象不能为空！");
        Class<?> clz = value.getClass();
        switch (clz.getName()) {
            case "java.lang.String":
                try {
                    st.setString(model.getIndex(), value.toString());
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "int":
            case "java.lang.Integer":
                try {
                    st.setInt(model.getIndex(), ((Number) value).intValue());
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "double":
            case "java.lang.Double":
                try {
                    st.setDouble(model.getIndex(), ((Number) value).doubleValue());
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "float":
            case "java.lang.Float":
                try {
                    st.setFloat(model.getIndex(), ((Number) value).floatValue());
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "long":
            case "java.lang.Long":
                try {
                    st.setLong(model.getIndex(), ((Number) value).longValue());
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "short":
            case "java.lang.Short":
                try {
                    st.setShort(model.getIndex(), ((Number) value).shortValue());
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "byte":
            case "java.lang.Byte":
                try {
                    st.setByte(model.getIndex(), ((Number) value).byteValue());
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "boolean":
            case "java.lang.Boolean":
                try {
                    // Unboxing the `Boolean` here cannot meet null, because the value was checked
                    // at the top of the method.
                    st.setBoolean(model.getIndex(), (Boolean) value);
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "char":
            case "java.lang.Character":
                try {
                    st.setString(model.getIndex(), value.toString());
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "java.util.Date":
                try {
                    // java.util.Date需转换为java.sql.Timestamp，保留时间部分
                    st.setTimestamp(model.getIndex(), new Timestamp(((java.util.Date) value).getTime()));
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            case "java.math.BigDecimal":
                try {
                    // The exact class name was already matched, so this cast cannot fail.
                    st.setBigDecimal(model.getIndex(), (BigDecimal) value);
                } catch (Exception e) {
                    throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
                }
                break;
            default:
                throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!未知的类型!!");
        }
    }

    /**
     * Lets callers read the same paging request that the paging pass used.
     */
    public Pageable getPageable() {
        return this.pageable;
    }
}
