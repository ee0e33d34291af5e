/*
 * Builds the final query SQL for a data view and then binds its placeholder values. The
 * constructor captures the view, its filters, system parameters, permission rules, call parameters
 * and paging, and seeds one result map keyed by SQLCorrelationEnum that every step receives and
 * updates. analysis() calls the steps in a fixed order: vertical permissions on the source SQL,
 * system parameters, filter conditions, horizontal permissions, ordering, then paging. Each
 * placeholder is recorded as a SQLParamModel carrying its own index. setPresets must be called
 * before processSQLParams whenever transfer type 3 values are used. processSQLParams then converts
 * each recorded value and binds it on a JPA Query or a JDBC PreparedStatement.
 */
package com.torvevio.platform.core.service.dataview.analysis;

import com.torvevio.platform.core.common.enums.SQLCorrelationEnum;
import com.torvevio.platform.core.common.utils.ParamsAnalysisUtil;
import com.torvevio.platform.core.entity.DataViewAuthHorizontalEntity;
import com.torvevio.platform.core.entity.DataViewAuthVerticalEntity;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.DataViewFieldEntity;
import com.torvevio.platform.core.entity.DataViewFilterEntity;
import com.torvevio.platform.core.entity.DataViewSystemEntity;
import com.torvevio.platform.core.service.dataview.model.SQLParamModel;
import com.torvevio.platform.core.service.invoke.model.InvokeParams;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.Query;

import org.apache.commons.lang3.Validate;
import org.springframework.data.domain.Pageable;
import org.springframework.util.CollectionUtils;

/**
 * 数据视图查询用sql处理 com.torvevio.platform.core.service.dataview.analysis.SQLAnalysis
 * 
 */
public class SQLAnalysis {

	/**
	 * Initial value of RESULT_SQL in the result map.
	 */
	public final static String EMPTY_CHAR = "";

	/**
	 * Regex for a system parameter token: an opening brace and colon, one letter, any word
	 * characters, then a closing brace, as in {:userId}.
	 */
	public final static String SYSTEM_PARAM_PATTERN = "\\{\\:[a-zA-Z]{1}\\w*\\}";

	/**
	 * Table alias prefixed to field names in generated permission conditions, as in
	 * ALIAS_STRING.fieldName built by SQLAuthHorizontalAnalysis.
	 */
	public final static String ALIAS_STRING = "s01y01s01";

	public final static Integer AUTH_TYPE_COUNT = 5;

	/**
	 * JDBC positional placeholder that generated conditions emit and processSQLParams later fills.
	 */
	public final static String PLACE_HOLDER = "?";

	/**
	 * Every field of the view; only the vertical permission step receives it.
	 */
	private Set<DataViewFieldEntity> allFileds;

	/**
	 * Paging request handed to the paging step and exposed by getPageable.
	 */
	private Pageable pageable;

	/**
	 * Dialect passed to the paging step; nothing in this class changes it from MYSQL.
	 */
	private String dbType = "MYSQL";

	/**
	 * Supplies the source SQL that the vertical permission step starts from.
	 */
	private DataViewEntity dataView;

	/**
	 * Used by both the condition step and the ordering step.
	 */
	private Set<DataViewFilterEntity> filters;

	private Set<DataViewSystemEntity> systemParams;

	private Set<DataViewAuthHorizontalEntity> authHorizontals;

	/**
	 * Vertical permission rules, applied first, to the view's source SQL.
	 */
	private Set<DataViewAuthVerticalEntity> authVerticals;

	/**
	 * Caller-supplied values used by the system parameter, condition and ordering steps.
	 */
	private InvokeParams params;

	/**
	 * Shared state for all steps: the SQL being built, one value set per category, the COUNTER
	 * and, after setPresets, the presets.
	 */
	private Map<SQLCorrelationEnum, Object> result;

	/**
	 * Stores the inputs without checking them and seeds result, so analysis() can be called right
	 * after construction.
	 */
	public SQLAnalysis(DataViewEntity dataView, Set<DataViewFilterEntity> filters,
			Set<DataViewSystemEntity> systemParams, Set<DataViewAuthHorizontalEntity> authHorizontals,
			Set<DataViewAuthVerticalEntity> authVerticals, InvokeParams params, Pageable pageable,
			Set<DataViewFieldEntity> allFileds) {
		super();
		this.dataView = dataView;
		this.filters = filters;
		this.systemParams = systemParams;
		this.authHorizontals = authHorizontals;
		this.authVerticals = authVerticals;
		this.allFileds = allFileds;
		this.params = params;
		this.pageable = pageable;

		this.result = initMap();
	}

	/**
	 * <p>
	 * Description: 初始化结果map
	 * </p>
	 * 
	 * @return
	 */
	private static Map<SQLCorrelationEnum, Object> initMap() {
		// Seeds every key the steps read: an empty SQL, one insertion-ordered set per value
		// category so values keep the order they were added, and COUNTER at 1 because JDBC and JPA
		// positional parameters start at 1.
		Map<SQLCorrelationEnum, Object> map = new HashMap<>();

		map.put(SQLCorrelationEnum.RESULT_SQL, EMPTY_CHAR);
		map.put(SQLCorrelationEnum.CONDITION_VALUES, new LinkedHashSet<>(4));
		map.put(SQLCorrelationEnum.SYSTEM_PARAM_VALUES, new LinkedHashSet<>(4));
		map.put(SQLCorrelationEnum.AUTH_HORIZONTAL_VALUES, new LinkedHashSet<>(4));
		map.put(SQLCorrelationEnum.AUTH_VERTICAL_VALUES, new LinkedHashSet<>(4));
		map.put(SQLCorrelationEnum.COUNTER, 1);

		return map;
	}

	/**
	 * <p>
	 * Description: 依次解析生成最终查询sql
	 * </p>
	 */
	public void analysis() {
		// 数据权限sql生成
		authVerticalAnalysis(dataView.getSourceSql());

		// The system parameter step works on whatever RESULT_SQL holds after the vertical step,
		// which is still EMPTY_CHAR if that step wrote nothing; ordering and paging are called
		// only after all condition steps have run.
		String sql = result.get(SQLCorrelationEnum.RESULT_SQL).toString();

		// 系统参数解析
		systemParamAnalysis(sql);

		// 条件sql解析
		conditionsAnalysis();

		// 横向权限解析
		anthHorizontalAnalysis();

		// 排序解析
		orderbyAnalysis();

		// 分页解析
		pageAnalysis();
	}

	/**
	 * <p>
	 * Description: 分页解析
	 * </p>
	 */
	private void pageAnalysis() {
		// Always uses the dbType field, so paging follows that dialect.
		SQLPageAnalysis.pageAnalysis(dbType, pageable, result);
	}

	/**
	 * <p>
	 * Description: 横向权限sql解析
	 * </p>
	 */
	private void anthHorizontalAnalysis() {
		SQLAuthHorizontalAnalysis.buildSQLAuthHorizoncal(authHorizontals, result);
	}

	/**
	 * <p>
	 * Description: 数据权限sql生成
	 * </p>
	 * 
	 * @param sourceSQL
	 */
	private void authVerticalAnalysis(String sourceSQL) {
		SQLAuthVerticalAnalysis.buildSQLAuthVertical(authVerticals, sourceSQL, result, allFileds);
	}

	/**
	 * <p>
	 * Description: sql排序解析
	 * </p>
	 */
	private void orderbyAnalysis() {
		SQLOrderbyAnalysis.buildSQLConditionsOrderBy(filters, params, result);
	}

	/**
	 * <p>
	 * Description: 系统参数处理
	 * </p>
	 * 
	 */
	private void systemParamAnalysis(String sqlOrSourceSQL) {
		SQLSystemParamAnalysis.buildSystemParamAnalysis(systemParams, params, result, sqlOrSourceSQL);
	}

	/**
	 * <p>
	 * Description: 获取动态sql
	 * </p>
	 */
	private void conditionsAnalysis() {
		SQLConditionFilterAnalysis.buildSQLConditions(filters, result, params);
	}

	/**
	 * Returns the live map, not a copy, so RESULT_SQL can be read after analysis() and any change
	 * made through it affects later binding.
	 */
	public Map<SQLCorrelationEnum, Object> getResult() {
		return result;
	}

	/**
	 * 设置需要需要要进行解析的系统参数
	 * 
	 * @param systems           设置系统参数以及预设后台配置或外部传入的系统参数
	 * @param authHorzontals    设置需要的横向权限参数
	 * @param verticalPresets   数据范围配置后预设值
	 * 
	 */
	public void setPresets(Map<String, Object> systems, Map<String, Object> authHorzontals,
			Map<Integer, Object> verticalPresets) {
		// Merges both string-keyed maps into one PRESETS map; on a shared key the
		// horizontal-permission value wins because it is put second. getPresetByParamName looks
		// entries up as paramName|SourceSimpleName, for example
		// dept_id|DataViewAuthHorizontalEntity.
		Map<String, Object> values = new HashMap<>();

		// 设置外部传入参数
		if (!CollectionUtils.isEmpty(systems)) {
			values.putAll(systems);
		}

		// 设置横向参数权限预设value值
		if (!CollectionUtils.isEmpty(authHorzontals)) {
			values.putAll(authHorzontals);
		}

		// 设置数据权限过滤参数预设value值, key为该权限对应的配置项在所有项中的index
		if (!CollectionUtils.isEmpty(verticalPresets)) {
			// Stored only when non-empty, so a second call without vertical presets leaves any
			// earlier VERTICAL_PRESETS entry in place.
			result.put(SQLCorrelationEnum.VERTICAL_PRESETS, verticalPresets);
		}

		// PRESETS is always replaced, even by an empty map, in which case every type 3 lookup
		// returns null.
		result.put(SQLCorrelationEnum.PRESETS, values);
	}

	/**
	 * 将sql中的?号参数数据设置到预编译对象中
	 * 
	 * @param object
	 * 
	 * @throws IllegalArgumentException
	 */
	@SuppressWarnings("unchecked")
	public void processSQLParams(Object object) {
		// Binds the system, condition and horizontal permission sets in that order. Each model
		// already holds its index from analysis, so positions do not depend on this pass order. A
		// value that fails conversion or binding throws and leaves the parameters bound before it
		// in place.
		Validate.notNull(object, "传入的Query或PreparedStatement对象不能为空！");

		// 系统参数
		Set<SQLParamModel> systemPart = (LinkedHashSet<SQLParamModel>) result
				.get(SQLCorrelationEnum.SYSTEM_PARAM_VALUES);

		// 条件参数
		Set<SQLParamModel> conditionPart = (LinkedHashSet<SQLParamModel>) result
				.get(SQLCorrelationEnum.CONDITION_VALUES);

		// 横向权限数据
		Set<SQLParamModel> authHorizontalPart = (LinkedHashSet<SQLParamModel>) result
				.get(SQLCorrelationEnum.AUTH_HORIZONTAL_VALUES);

		// 系统参数
		if (!CollectionUtils.isEmpty(systemPart)) {
			setSQLParams(object, systemPart);
		}

		// 条件参数
		if (!CollectionUtils.isEmpty(conditionPart)) {
			setSQLParams(object, conditionPart);
		}

		// 横向数据权限
		if (!CollectionUtils.isEmpty(authHorizontalPart)) {
			setSQLParams(object, authHorizontalPart);
		}
	}

	/**
	 * 参数赋值
	 * 
	 * @param obj
	 * @param params
	 */
	private void setSQLParams(Object obj, Set<SQLParamModel> params) {
		// Converts each model's value and dispatches on the target: a JPA Query goes through
		// setParameter, and anything else is cast to PreparedStatement, so any other type fails
		// with ClassCastException.
		for (SQLParamModel model : params) {
			// 转换数据
			Object value = transData(model);
			// A null from transData, from an unknown transfer type or a missing or already
			// consumed preset, is rejected here before binding.
			Validate.notNull(value, "转换结果不能为空！");

			if (obj instanceof Query) {
				matchJPAParamType((Query) obj, value, model);
			} else {
				matchPreparedStatementParamType((PreparedStatement) obj, value, model);
			}
		}
	}

	/**
	 * <p>
	 * Description: 数据转换
	 * </p>
	 * 
	 * @param model
	 * @return
	 */
	private Object transData(SQLParamModel model) {
		// Types 1 and 2 convert the stored value with the model's mapping type; type 3 ignores the
		// stored value and takes the preset; any other type yields null, which the caller rejects.
		switch (model.getTransferType()) {
		case 1:
		case 2:
			return ParamsAnalysisUtil.doTrans(model.getValue(), model.getMappingType());
		case 3:
			return getPresetByParamName(model);
		default:
			return null;
		}
	}

	/**
	 * <p>
	 * Description: 根据预置值代码获取后台预置值
	 * </p>
	 * 
	 * @param model
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Object getPresetByParamName(SQLParamModel model) {
		// Missing or empty PRESETS yields null. Each entry is removed when read, so when two
		// models share the same name and source, the first gets the preset and the second gets
		// null.
		Map<String, Object> presets = (Map<String, Object>) result.get(SQLCorrelationEnum.PRESETS);
		if (CollectionUtils.isEmpty(presets)) {
			return null;
		}

		// 获取到该预置值后移除
		return presets.remove(model.getParamName() + "|" + model.getSource().getSimpleName());
	}

	/**
	 * jpa中Query对象类型匹配设置
	 * 
	 * @param query
	 * @param value
	 * @param model
	 * 
	 * @throws IllegalArgumentException
	 */
	public static void matchJPAParamType(Query query, Object value, SQLParamModel model) {
		// Dispatches on the exact runtime class name, so subclasses do not match: a
		// java.sql.Timestamp falls to the default branch and is rejected as an unknown type.
		// Numbers are narrowed to the matching wrapper, a Character is bound as its one-character
		// string, and any exception from setParameter becomes an IllegalArgumentException naming
		// the parameter.
		Validate.notNull(value, "传入对象不能为空！");

		Class<?> clz = value.getClass();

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
				query.setParameter(model.getIndex(), (Boolean) value);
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
		// Passed to setParameter as is, with no temporal type given.
		case "java.util.Date":
			try {
				query.setParameter(model.getIndex(), value);
			} catch (Exception e) {
				throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
			}
			break;
		case "java.math.BigDecimal":
			try {
				query.setParameter(model.getIndex(), (BigDecimal) value);
			} catch (Exception e) {
				throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
			}
			break;
		default:
			throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!未知的类型!!");
		}
	}

	/**
	 * 原生jdbc中preparestatement类型匹配
	 * 
	 * @param st
	 * @param value
	 * @param model
	 * 
	 * @throws IllegalArgumentException
	 */
	public static void matchPreparedStatementParamType(PreparedStatement st, Object value, SQLParamModel model) {
		// Mirrors matchJPAParamType with the typed JDBC setters, the same exact class-name
		// matching and the same wrapping, so a SQLException from a setter also surfaces as
		// IllegalArgumentException.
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
				st.setBoolean(model.getIndex(), (Boolean) value);
			} catch (Exception e) {
				throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
			}
			break;
		// Bound as a one-character string, since PreparedStatement has no char setter.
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
				// Converted to java.sql.Timestamp with the same millisecond value before binding.
				st.setTimestamp(model.getIndex(), new java.sql.Timestamp(((java.util.Date) value).getTime()));
			} catch (Exception e) {
				throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
			}
			break;
		case "java.math.BigDecimal":
			try {
				st.setBigDecimal(model.getIndex(), (BigDecimal) value);
			} catch (Exception e) {
				throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!");
			}
			break;
		default:
			throw new IllegalArgumentException("SQL执行传入的的参数" + model.getParamName() + "有误!!未知的类型!!");
		}
	}

	public Pageable getPageable() {
		return pageable;
	}

}
