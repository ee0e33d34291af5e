/*
 * Appends horizontal permission conditions to RESULT_SQL in the shared result map and records one
 * SQLParamModel per placeholder in AUTH_HORIZONTAL_VALUES. Each rule must name a field. EQ and
 * NEQ, matched ignoring case, become a single comparison; every other operator text takes the
 * parenthesised list form. Conditions are joined with and after the existing SQL, with the field
 * prefixed by SQLAnalysis.ALIAS_STRING. Each value takes its index from the shared COUNTER, so
 * indexes follow the order in which conditions are appended.
 */
package com.torvevio.platform.core.service.dataview.analysis;

import com.torvevio.platform.core.common.enums.SQLCorrelationEnum;
import com.torvevio.platform.core.entity.DataViewAuthHorizontalEntity;
import com.torvevio.platform.core.entity.DataViewAuthHorizontalRelationEntity;
import com.torvevio.platform.core.entity.DataViewFieldEntity;
import com.torvevio.platform.core.service.dataview.model.SQLParamModel;
import com.torvevio.platform.core.service.invoke.model.InvokeParams;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.util.CollectionUtils;

/**
 * 横向权限相关解析工具类 com.torvevio.platform.core.service.dataview.analysis.
 * SQLAuthHorizontalAnalysis
 * 
 * 
 */
class SQLAuthHorizontalAnalysis {

	/**
	 * Holds only static helpers and cannot be instantiated.
	 */
	private SQLAuthHorizontalAnalysis() {
	}

	/**
	 * sql中横向权限sql构造
	 * 
	 * @param auths
	 * @param map
	 */
	static void buildSQLAuthHorizoncal(Set<DataViewAuthHorizontalEntity> auths, Map<SQLCorrelationEnum, Object> map) {

		// A null or empty rule set leaves the SQL and COUNTER untouched.
		if (CollectionUtils.isEmpty(auths)) {
			return;
		}

		for (DataViewAuthHorizontalEntity e : auths) {
			DataViewFieldEntity field = e.getField();

			// A rule without a field is rejected before any of its SQL is appended.
			Validate.notNull(field, "横向权限中没有指定权限字段信息，请检查!!");

			processAuths(e, field, map);
		}
	}

	/**
	 * 横向权限数据处理
	 * 
	 * @param auth
	 * @param field
	 * @param map
	 */
	private static void processAuths(DataViewAuthHorizontalEntity auth, DataViewFieldEntity field,
			Map<SQLCorrelationEnum, Object> map) {
		// 等于或不等于
		if (StringUtils.equalsIgnoreCase("EQ", auth.getOprtType())
				|| StringUtils.equalsIgnoreCase("NEQ", auth.getOprtType())) {
			analysisEqConditions(auth, field, map);
		} else {
			analysisInConditions(auth, field, map);
		}
	}

	/**
	 * in /not in系列
	 * 
	 * @param auth
	 * @param field
	 * @param map
	 */
	private static void analysisInConditions(DataViewAuthHorizontalEntity auth, DataViewFieldEntity field,
			Map<SQLCorrelationEnum, Object> map) {
		// 横向权限数据
		Set<DataViewAuthHorizontalRelationEntity> authRelations = auth.getAuthRelations();

		String newVal;

		// Source type 2 gives one placeholder per relation, each bound to that relation's id
		// value; with three relations the builder holds ?,?,?, and StringUtils.left drops the
		// trailing comma to give ?,?,?.
		if (auth.getParamSourceType() == 2) {
			StringBuilder inPatternBuilder = new StringBuilder();

			// 外部参数,需要加入值对象,进行预编译
			for (DataViewAuthHorizontalRelationEntity e : authRelations) {
				inPatternBuilder.append(SQLAnalysis.PLACE_HOLDER).append(",");

				addConditionValue(auth, map, e.getAuthRelationIds());
			}

			String inPattern = inPatternBuilder.toString();

			newVal = " and " + SQLAnalysis.ALIAS_STRING + "." + field.getFieldName() + " "
					+ getOprtTypeValue(auth.getOprtType()) + "(" + StringUtils.left(inPattern, inPattern.length() - 1)
					+ ")";
		} else {
			// Other source types emit a single placeholder in parentheses and one model with no id
			// value, which therefore gets DataViewAuthHorizontalEntity as its source.
			newVal = String.format(" and %s.%s %s (%s)", SQLAnalysis.ALIAS_STRING, field.getFieldName(),
					getOprtTypeValue(auth.getOprtType()), SQLAnalysis.PLACE_HOLDER);

			// in系列只用到一个值
			addConditionValue(auth, map, null);
		}

		// 添加字段拼装sql
		addConditionSQL(newVal, map);
	}

	/**
	 * =与<>系列
	 * 
	 * @param auth
	 * @param field
	 * @param map
	 */
	private static void analysisEqConditions(DataViewAuthHorizontalEntity auth, DataViewFieldEntity field,
			Map<SQLCorrelationEnum, Object> map) {
		// Produces, for example, and ALIAS_STRING.field followed by the operator text and one
		// placeholder, with the operator text taken from InvokeParams.OprtCharType.
		String newVal = String.format(" and %s.%s %s %s", SQLAnalysis.ALIAS_STRING, field.getFieldName(),
				getOprtTypeValue(auth.getOprtType()), SQLAnalysis.PLACE_HOLDER);

		// 添加字段拼装sql
		addConditionSQL(newVal, map);

		// Type 3 takes its value from PRESETS at binding time, so no relation is read.
		if (auth.getParamSourceType() == 3) {
			// 预置值参数,只添加占位符,值在赋值时从预设值中获取
			addConditionValue(auth, map, null);
			return;
		}
		// 当前值或外部传入参数
		Set<DataViewAuthHorizontalRelationEntity> authRelations = auth.getAuthRelations();

		// 需要将外部参数值或当前值添加进去
		Validate.isTrue(!CollectionUtils.isEmpty(authRelations) && authRelations.size() == 1,
				"横向数据权限中，当操作符为EQ或NEQ时，数据只能有一个!");

		// The check above already requires exactly one relation, so this loop records exactly one
		// value.
		for (DataViewAuthHorizontalRelationEntity e : authRelations) {
			addConditionValue(auth, map, e.getAuthRelationIds());
		}
	}

	/**
	 * 添加过滤条件预编译中的?号值
	 * 
	 * @param auth
	 * @param map
	 * @param idValue
	 */
	@SuppressWarnings("unchecked")
	private static void addConditionValue(DataViewAuthHorizontalEntity auth, Map<SQLCorrelationEnum, Object> map,
			String idValue) {
		// Copies the rule's field name, source type (used as the transfer type), parameter type
		// and key into a new model, and takes the next index from COUNTER.
		SQLParamModel spm = new SQLParamModel();

		spm.setParamName(auth.getField().getFieldName());
		spm.setTransferType(auth.getParamSourceType());
		spm.setParamType(auth.getParamType());
		spm.setParamKey(auth.getParamKey());
		setCouter(spm, map);
		spm.setValue(idValue);

		// 当不存在id值的时候,说明是预置值参数,需要设置一个唯一标识
		if (StringUtils.isBlank(idValue)) {
			// A blank id sets the source class, giving the preset key
			// fieldName|DataViewAuthHorizontalEntity that SQLAnalysis.getPresetByParamName looks
			// up.
			spm.setSource(DataViewAuthHorizontalEntity.class);
		}

		// Relies on the insertion-ordered set created by initMap in SQLAnalysis being present
		// under this key.
		Set<SQLParamModel> values = (LinkedHashSet<SQLParamModel>) map.get(SQLCorrelationEnum.AUTH_HORIZONTAL_VALUES);

		values.add(spm);
	}

	/**
	 * 更新sql中简单条件变量
	 * 
	 * @param conditionSQL
	 * @param map
	 */
	private static void addConditionSQL(String conditionSQL, Map<SQLCorrelationEnum, Object> map) {
		// Remove then put rebuilds the entry; RESULT_SQL must already be present, as initMap in
		// SQLAnalysis ensures.
		String oldVal = map.remove(SQLCorrelationEnum.RESULT_SQL).toString();

		// 拼接sql内容
		String newVal = oldVal + conditionSQL;

		// 放入到result集合中
		map.put(SQLCorrelationEnum.RESULT_SQL, newVal);
	}

	private static void setCouter(SQLParamModel spm, Map<SQLCorrelationEnum, Object> map) {
		// COUNTER must hold an Integer. With COUNTER at 3 the model gets index 3 and 4 is stored
		// back for the next placeholder.
		int count = (int) map.remove(SQLCorrelationEnum.COUNTER);
		spm.setIndex(count++);

		// 重新设值计数器
		map.put(SQLCorrelationEnum.COUNTER, count);
	}

	/**
	 * Maps the operator code to its SQL text through InvokeParams.OprtCharType.
	 */
	private static String getOprtTypeValue(String oprtType) {
		return InvokeParams.OprtCharType.getOprtValue(oprtType);
	}
}
