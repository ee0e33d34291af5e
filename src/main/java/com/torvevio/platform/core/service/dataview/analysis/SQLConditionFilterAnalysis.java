/*
 * Appends a where-condition to RESULT_SQL for each configured view filter whose field the request
 * supplies. It also records the matching bind values in CONDITION_VALUES. buildSQLConditions picks
 * the filters and forces the configured operator onto the request value. analysisConditions
 * validates the value and dispatches on the operator. Each analysis method builds an " and
 * s01y01s01.field ..." fragment with "?" placeholders, and addConditionSQL appends it.
 * addConditionValue or addConditionArray then adds one SQLParamModel per placeholder, numbered
 * from the shared COUNTER. The map must already hold RESULT_SQL, a LinkedHashSet under
 * CONDITION_VALUES and an Integer COUNTER.
 */
package com.torvevio.platform.core.service.dataview.analysis;

import com.torvevio.platform.core.common.enums.SQLCorrelationEnum;
import com.torvevio.platform.core.common.utils.ParamsAnalysisUtil;
import com.torvevio.platform.core.entity.DataViewFilterEntity;
import com.torvevio.platform.core.service.dataview.model.SQLParamModel;
import com.torvevio.platform.core.service.invoke.model.InvokeOperations;
import com.torvevio.platform.core.service.invoke.model.InvokeParams;

import java.util.ArrayList;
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
 * 构建SQL
 *
 * 主要是通过配置的已有参数，再对SQL进行条件拼装，若是没有相应的条件集合
 * 则不进行参数匹配，仍然返回原SQL，进行表操作，然后将操作出来的结果通过纵
 * 向权限进行整合操作
 */
class SQLConditionFilterAnalysis {

	private SQLConditionFilterAnalysis() {
	}

	/**
	 * 分析每个视图上配置的过滤条件，与前端传入的对比
	 */
	static Map<SQLCorrelationEnum, Object> buildSQLConditions(Set<DataViewFilterEntity> filters, Map<SQLCorrelationEnum, Object> map, InvokeParams params) {
		if (CollectionUtils.isEmpty(filters)) {
			return map;
		}

		// Only filters whose field name is a key in params take part. Request parameters with no
		// configured filter are ignored.
		Set<DataViewFilterEntity> conditionSets = filters.stream().filter(e -> params.containsKey(e.getField().getFieldName())).collect(Collectors.toSet());
		if (CollectionUtils.isEmpty(conditionSets)) {
			return map;
		}
		for (DataViewFilterEntity filter : conditionSets) {
			String fieldName = filter.getField().getFieldName();
			InvokeOperations model = params.get(fieldName);
			//统一条件配置和传入参数的操作符，以配置的操作符为标准
			model.setOprtType(filter.getOpType());
			model.setParamName(fieldName);
			analysisConditions(model, map);
		}

		return map;
	}

	/**
	 * 分析条件，并匹配
	 */
	private static void analysisConditions(InvokeOperations model, Map<SQLCorrelationEnum, Object> map) {
		Object compareValue = model.getCompareValue();
		//参数值和操作符都为空时报错
		Validate.isTrue(compareValue != null || !StringUtils.isBlank(model.getOprtType()), "%s参数值不能为空或不是排序字段", model.getParamName());

		//如果参数值不为空则处理普通过滤
		if (compareValue != null) {
			//若查询值不为空值，则判断操作符是否为空
			Validate.isTrue(StringUtils.isNotBlank(model.getOprtType()), "%s参数值没有操作符信息", model.getParamName());
		} else { //如果参数值为空，则处理排序字段
			//如果排序类型为空则报错
			Validate.isTrue(StringUtils.isNotBlank(model.getSortType()) || InvokeOperations.nullOprt(model.getOprtType()), "%s参数值没有操作符信息或没有排序类型", model.getParamName());
		}
		// The checks run in this fixed order, and the first operator family that matches wins.
		// Anything not matched falls through to a single-value comparison.
		if (InvokeOperations.isLikeOprt(model.getOprtType())) {
			analysisLikeConditions(model, map);
		} else if (InvokeOperations.isBetweenOprt(model.getOprtType())) {
			analysisBetweenConditions(model, map);
		} else if (InvokeOperations.isInOprt(model.getOprtType())) {
			analysisInConditions(model, map);
		} else if (InvokeOperations.nullOprt(model.getOprtType())) {
			analysisNullConditions(model, map);
		} else if (InvokeOperations.isRegionOprt(model.getOprtType())) {
			analysisRegionConditions(model, map);
		} else {
			analysisOtherConditions(model, map);
		}
	}

	private static void addConditionValue(InvokeOperations model, Map<SQLCorrelationEnum, Object> map) {
		// The set is insertion-ordered, so values are kept in the same order as the placeholders
		// appended to RESULT_SQL.
		Set<SQLParamModel> values = (LinkedHashSet) map.get(SQLCorrelationEnum.CONDITION_VALUES);
		SQLParamModel spm = new SQLParamModel();
		spm.setParamName(model.getParamName());
		spm.setValue(model.getCompareValue());
		spm.setMappingType(model.getMappingType());
		// Every condition value built here gets transferType 1.
		spm.setTransferType(1);
		//设置参数占位索引
		setCouter(spm, map);
		values.add(spm);
	}

	private static void setCouter(SQLParamModel spm, Map<SQLCorrelationEnum, Object> map) {
		// COUNTER is taken out and put back one higher. For example, COUNTER 3 gives this value
		// index 3 and leaves 4 in the map. A missing COUNTER fails on unboxing.
		int count = (Integer) map.remove(SQLCorrelationEnum.COUNTER);
		spm.setIndex(count++);
		map.put(SQLCorrelationEnum.COUNTER, count);
	}

	private static void addConditionSQL(String conditionSQL, Map<SQLCorrelationEnum, Object> map) {
		// RESULT_SQL must be present, or toString on the removed null throws.
		String oldVal = map.remove(SQLCorrelationEnum.RESULT_SQL).toString();
		String newVal = oldVal + conditionSQL;
		map.put(SQLCorrelationEnum.RESULT_SQL, newVal);
	}

	/**
	 * 分析匹配like模糊查询
	 */
	private static void analysisLikeConditions(InvokeOperations model, Map<SQLCorrelationEnum, Object> map) {
		String sql = "";
		StringBuilder sb = new StringBuilder();
		//创建like语句
		switch (model.getOprtType()) {
			case "LIKE":
				// "%%" is the format escape for a literal "%". LIKE matches anywhere in the value,
				// LLIKE only at the end, and RLIKE only at the start.
				sql = String.format(sb.append(" and %s.%s like concat('%%', %s, '%%')").toString(), "s01y01s01", model.getParamName(), "?");
				break;
			case "LLIKE":
				sql = String.format(sb.append(" and %s.%s like concat('%%', %s)").toString(), "s01y01s01", model.getParamName(), "?");
				break;
			case "RLIKE":
				sql = String.format(sb.append(" and %s.%s like concat(%s, '%%')").toString(), "s01y01s01", model.getParamName(), "?");
			default:
				break;
		}
		addConditionSQL(sql, map);
		// One placeholder per like condition, so exactly one value is bound.
		addConditionValue(model, map);
	}

	/**
	 * 分析匹配in 和not in
	 */
	private static void analysisInConditions(InvokeOperations model, Map<SQLCorrelationEnum, Object> map) {
		// The value must be an ArrayList; any other type fails the cast.
		List<Object> list = (ArrayList) model.getCompareValue();
		Validate.notNull(list, "前端传入的数组值不能为空");
		Validate.isTrue(list.size() >= 1, "前端传入的数组值有误");
		StringBuilder inPatternBuilder = new StringBuilder("");
		for (int i = 0; i < list.size(); i++) {
			inPatternBuilder.append("?,");
		}
		String inPattern = inPatternBuilder.toString();
		// One "?" is written per element and the trailing comma is cut off. For example, three
		// elements give "(?,?,?)", preceded by the operator text from getOprtTypeValue.
		String sql = " and s01y01s01." + model.getParamName() + " " + getOprtTypeValue(model.getOprtType()) + "(" + StringUtils.left(inPattern, inPattern.length() - 1) + ")";
		addConditionSQL(sql, map);
		addConditionArray(model, map, list.size());
	}

	/**
	 * 分析匹配between
	 */
	private static void analysisBetweenConditions(InvokeOperations model, Map<SQLCorrelationEnum, Object> map) {
		String sql = String.format(" and %s.%s between %s and %s", "s01y01s01", model.getParamName(), "?", "?");
		addConditionSQL(sql, map);
		// The list must hold exactly two elements, bound in order as the lower and upper bound.
		addConditionArray(model, map, 2);
	}

	/**
	 * 分析匹配null和notnull
	 */
	private static void analysisNullConditions(InvokeOperations model, Map<SQLCorrelationEnum, Object> map) {
		// No placeholder is written, so no value is bound and COUNTER is unchanged.
		String sql = String.format(" and %s.%s %s", "s01y01s01", model.getParamName(), getOprtTypeValue(model.getOprtType()));
		addConditionSQL(sql, map);
	}

	/**
	 * 分析匹配区间匹配
	 */
	private static void analysisRegionConditions(InvokeOperations model, Map<SQLCorrelationEnum, Object> map) {
		String sql = "";
		switch (model.getOprtType()) {
			// The code maps LC_RC to ">= and <=", LO_RO to "> and <", LC_RO to ">= and <", and
			// LO_RC to "> and <=". Each form binds a lower and then an upper value.
			case "LC_RC":
				sql = String.format(" and %s.%s >= %s and %s.%s <= %s", "s01y01s01", model.getParamName(), "?", "s01y01s01", model.getParamName(), "?");
				break;
			case "LO_RO":
				sql = String.format(" and %s.%s > %s and %s.%s < %s", "s01y01s01", model.getParamName(), "?", "s01y01s01", model.getParamName(), "?");
				break;
			case "LC_RO":
				sql = String.format(" and %s.%s >= %s and %s.%s < %s", "s01y01s01", model.getParamName(), "?", "s01y01s01", model.getParamName(), "?");
				break;
			case "LO_RC":
				sql = String.format(" and %s.%s > %s and %s.%s <= %s", "s01y01s01", model.getParamName(), "?", "s01y01s01", model.getParamName(), "?");
				break;
			default:
				break;
		}
		addConditionSQL(sql, map);
		addConditionArray(model, map, 2);
	}

	private static void analysisOtherConditions(InvokeOperations model, Map<SQLCorrelationEnum, Object> map) {
		// The operator text comes from InvokeParams.OprtCharType, and one value is bound to the
		// single placeholder.
		String sql = String.format(" and %s.%s %s %s", "s01y01s01", model.getParamName(), getOprtTypeValue(model.getOprtType()), "?");
		addConditionSQL(sql, map);
		addConditionValue(model, map);
	}

	/**
	 * 封装自定义的数组参数到条件参数集合中
	 */
	private static void addConditionArray(InvokeOperations model, Map<SQLCorrelationEnum, Object> map, int arrLength) {
		// The mapping type is checked before any element is bound, so a failure leaves
		// CONDITION_VALUES untouched. RESULT_SQL has already been extended by the caller at that
		// point.
		Validate.isTrue(SQLParamModel.isSupportBaseClassType(model.getMappingType()), "%s传入的mappingType值不是Nebula支持的类型", model.getMappingType());
		List<Object> list = (ArrayList) model.getCompareValue();
		Validate.notNull(list, "传入数组不能为空");
		// The element count must equal the number of placeholders the caller appended, which keeps
		// values and "?" marks aligned.
		Validate.isTrue(list.size() == arrLength, "传入的数组值有错误");
		for (int index = 0; index < list.size(); index++) {
			InvokeOperations kipm = new InvokeOperations();
			// Each element gets a property copy of the model, so it carries its own value and
			// possibly its own mapping type, while the name and operator stay shared.
			BeanCopier copier = BeanCopier.create(InvokeOperations.class, InvokeOperations.class, false);
			copier.copy(model, kipm, null);
			kipm.setCompareValue(list.get(index));
			//处理between类型，是否是起始值
			matchBetween(kipm, index);
			addConditionValue(kipm, map);
		}
	}

	private static String getOprtTypeValue(String oprtType) {
		return InvokeParams.OprtCharType.getOprtValue(oprtType);
	}

	/**
	 * 处理between类型时，传入日期字符串和区间字段类型为Date类型时的逻辑，
	 * 按照nebula后台的逻辑，传入时间字符串会处理成java.util.Date类型，但是比较内容值
	 * 是固定的，那么传入的参数值是一样的，没法进行between比较，因此，下面入库时，先判断
	 * 是不是between类型，若是Date类型，且是边界值的话，将参数对应的字符串值起始位置加上
	 * 00:00:00，将末尾位置的值加上 23:59:59这样以便于实现区间查询，并且此时，参数类型变成
	 * java.lang.String，因为之前已经将时间拼接成指定的时间字符串了，会与传入的字符串相同。
	 */
	private static void matchBetween(InvokeOperations model, int index) {
		// Only between conditions on a java.util.Date field are changed; every other condition is
		// left as it was.
		if (!InvokeOperations.isBetweenOprt(model.getOprtType()) || !StringUtils.equals("java.util.Date", model.getMappingType())) {
			return;
		}
		String dateString = DateFormatUtils.format((Date) ParamsAnalysisUtil.doTrans(model.getCompareValue(), "java.util.Date"), "yyyy-MM-dd");
		// Index 0 is treated as the start of the range; any other index is treated as the end.
		if (index == 0) {
			dateString += " 00:00:00";
		} else {
			dateString += " 23:59:59";
		}
		model.setCompareValue(dateString);
		model.setMappingType("java.lang.String");
	}

}
