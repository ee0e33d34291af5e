/*
 * Rewrites a dynamic data view's SQL by replacing each {:name} system-parameter placeholder with
 * "?" and recording a parameter model for it in the shared context map. buildSystemParamAnalysis
 * walks the placeholders from left to right and resolves each one against the configured system
 * filters. It then appends the resulting models to the SYSTEM_PARAM_VALUES set. setCouter stamps
 * each model with the running COUNTER value, so the indexes follow placeholder order.
 */
package com.torvevio.platform.formengine.starter.repository.dataview.analysis;

import com.torvevio.platform.formengine.entity.DataViewSystemEntity;
import com.torvevio.platform.formengine.starter.common.enums.SQLCorrelationEnum;
import com.torvevio.platform.formengine.starter.service.dataview.model.SQLParamModel;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParams;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParamsModel;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.util.CollectionUtils;

/**
 * 专门用来做系统参数的分析
 * 
 */
class SQLSystemParamAnalysis {

	/**
	 * 屏蔽掉默认的构造器
	 */
	private SQLSystemParamAnalysis() {
	}

	/**
	 * 执行动态数据视图的系统参数分析
	 * 
	 * @param systemFilters 系统参数
	 * @param invokeParams  外部执行KuiperScript所传入的实时参数
	 * @param map           上下文信息容器
	 * @param sourceSQL     当前的SQL语句，同时也是原始的SQL语句
	 */
	static void buildSystemParamAnalysis(Set<DataViewSystemEntity> systemFilters, KuiperInvokeParams invokeParams,
			Map<SQLCorrelationEnum, Object> map, String sourceSQL) {
		// Callers must seed the context with a LinkedHashSet under SYSTEM_PARAM_VALUES and an
		// Integer under COUNTER, because the cast and the unboxing below depend on them.
		Validate.isTrue(!CollectionUtils.isEmpty(map), "SQL分析时，上下文信息不能为空，请检查!!");
		if (CollectionUtils.isEmpty(systemFilters)) {
			// 如果系统参数为空，则直接保存SQL
			map.put(SQLCorrelationEnum.RESULT_SQL, sourceSQL);
			return;
		}
		// 用来匹配查询条件的正则表达式，包含就是 {:xxxxxx}
		Pattern pattern = Pattern.compile("\\{\\:[a-zA-Z]{1}\\w*\\}");
		// Each pass binds the first placeholder still in the SQL. Because replaceOnce turns it into
		// "?", the next pass finds the next placeholder, so the SQL needs one placeholder per
		// filter and a placeholder used more than once is bound once per occurrence.
		String originalSQL = sourceSQL;
		// Totals every occurrence of every filter's placeholder. For example, two filters where
		// {:a} appears twice and {:b} once give 3, so the loop below runs max(2, 3) = 3 passes.
		int placeholderCount = systemFilters.stream()
				.mapToInt(e -> StringUtils.countMatches(originalSQL, "{:" + e.getParamName() + "}")).sum();
		for (int i = 0; i < Math.max(systemFilters.size(), placeholderCount); i++) {
			Matcher m = pattern.matcher(sourceSQL);
			String re = null;
			if (m.find()) {
				// Strips the two-character "{:" prefix and the closing "}", so "{:userId}" yields
				// "userId". A name must begin with a letter, so "{:1x}" is never matched.
				re = m.group().substring(2, m.group().length() - 1);
			}

			// re stays null when no placeholder remains, which makes this check throw and abort
			// the whole analysis.
			Validate.notBlank(re, "根据正则表达式，没有获取到系统参数信息");
			String systemParamName = re;
			StringUtils.removeFirst(sourceSQL, pattern.toString());
			// A placeholder whose name matches no filter, including any unrelated {:x} token in
			// the SQL, fails the check below.
			Optional<DataViewSystemEntity> op = systemFilters.stream().filter(e -> StringUtils.equals(e.getParamName(), systemParamName))
					.findFirst();
			DataViewSystemEntity systemEntity = op.orElse(null);
			Validate.notNull(systemEntity, "做系统参数分析时，未能查询到系统参数信息，请检查！！");
			Validate.isTrue(systemEntity.getParamSourceType() != null, "做系统参数分析时，未能获取到参数来源信息，请检查！！");
			// The unchecked cast expects a LinkedHashSet, whose insertion order follows the order
			// of the passes.
			Set<SQLParamModel> values = (LinkedHashSet<SQLParamModel>) map.get(SQLCorrelationEnum.SYSTEM_PARAM_VALUES);
			String searchStr = "{:" + re + "}";
			switch (systemEntity.getParamSourceType()) {
			case 1:
				// 执行外部参数
				KuiperInvokeParamsModel model = invokeParams.get(systemParamName);
				// Source type 1 takes the value from the caller-supplied invoke params by
				// placeholder name, and both the entry and its compare value must be present.
				Validate.notNull(model, "外部传入的参数不能为空，请检查!!");
				Object compareValue = model.getCompareValue();
				Validate.notNull(compareValue, "外部传入的参数值不能为空，请检查!!");
				sourceSQL = StringUtils.replaceOnce(sourceSQL, searchStr, "?");
				SQLParamModel paramModel = new SQLParamModel();
				paramModel.setValue(compareValue);
				paramModel.setParamName(systemEntity.getParamName());

				paramModel.setParamType(systemEntity.getParamType());
				paramModel.setTransferType(1);
				// The mapping type records the runtime class of the supplied value, for example
				// java.lang.Integer for an Integer 5.
				paramModel.setMappingType(compareValue.getClass().getName());
				setCouter(paramModel, map);
				values.add(paramModel);
				break;
			case 2:
				// 确认为当前环境变量值，直接替换
				sourceSQL = StringUtils.replaceOnce(sourceSQL, searchStr, "?");
				SQLParamModel paramModel2 = new SQLParamModel();
				paramModel2.setValue(systemEntity.getParamValue());
				paramModel2.setParamName(systemEntity.getParamName());
				paramModel2.setParamType(systemEntity.getParamType());
				paramModel2.setTransferType(2);
				// Source type 2 binds the filter's configured value, and a null paramValue throws
				// a NullPointerException on getClass.
				paramModel2.setMappingType(systemEntity.getParamValue().getClass().getName());
				setCouter(paramModel2, map);
				values.add(paramModel2);
				break;
			case 3:
				// 执行KuiperScript语句
				sourceSQL = StringUtils.replaceOnce(sourceSQL, searchStr, "?");
				// Source type 3 stores the configured value as it is, tagged with
				// DataViewSystemEntity as its source and the name as its key, with no paramType or
				// mapping type set.
				SQLParamModel paramModel3 = new SQLParamModel();
				paramModel3.setValue(systemEntity.getParamValue());
				paramModel3.setParamName(systemEntity.getParamName());
				paramModel3.setParamKey(systemEntity.getParamName());
				paramModel3.setTransferType(3);
				paramModel3.setSource(DataViewSystemEntity.class);
				setCouter(paramModel3, map);
				values.add(paramModel3);
				break;
			// Other source types record no value and leave the placeholder in the SQL.
			default:
				break;
			}
		}

		// Bound placeholders are now "?" in the stored SQL, in the same order as the index values
		// handed out by setCouter.
		map.put(SQLCorrelationEnum.RESULT_SQL, sourceSQL);

	}

	/**
	 * 系统参数自增。主要用来获取系统参数的当前数量
	 * 
	 * @param spm 系统参数模型
	 * @param map 上下文信息的容器
	 */
	private static void setCouter(SQLParamModel spm, Map<SQLCorrelationEnum, Object> map) {
		// Removing and then re-putting advances the shared counter: with COUNTER at 3, the model
		// gets index 3 and the context keeps 4. A missing COUNTER makes the Integer unboxing
		// throw.
		int count = (Integer) map.remove(SQLCorrelationEnum.COUNTER);
		spm.setIndex(count++);
		map.put(SQLCorrelationEnum.COUNTER, count);
	}

}
