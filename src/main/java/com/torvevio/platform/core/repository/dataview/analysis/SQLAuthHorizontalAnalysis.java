/*
 * Turns the row-level (horizontal) permission rules of a data view query's data auth into query
 * conditions. Each rule's field is looked up among the view fields by name. Its value comes either
 * from the rule's fixed relation records or from the context's preset-value resolver. The field
 * name, field type, operator and value then go to SqlParamAnalysis.handleParamCondition with the
 * same context.
 */
package com.torvevio.platform.core.repository.dataview.analysis;

import com.torvevio.platform.core.common.enums.SqlOperatorEnum;
import com.torvevio.platform.core.entity.DataViewFieldEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthHorizontalEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthHorizontalRelationEntity;
import com.torvevio.platform.core.service.dataview.model.ExecuteContextModel;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.springframework.util.CollectionUtils;

class SQLAuthHorizontalAnalysis {

	private SQLAuthHorizontalAnalysis() {}
	
	public static void buildSQLAuthHorizoncal(ExecuteContextModel executeContext) {
		DataAuthEntity auth = executeContext.getDataAuth();
		if(auth == null) {
			return;
		}
		Set<DataAuthHorizontalEntity> horizontals = auth.getHorizontalAuths();
		if(CollectionUtils.isEmpty(horizontals)) {
			return;
		}
		Set<DataViewFieldEntity> fields = executeContext.getDataViewFields();
		// Collectors.toMap throws IllegalStateException if two view fields share a name.
		Map<String, DataViewFieldEntity> fieldsMap = fields.stream().collect(Collectors.toMap(DataViewFieldEntity::getFieldName, f->f));
		for(DataAuthHorizontalEntity horizontal : horizontals) {
			DataViewFieldEntity field = fieldsMap.get(horizontal.getFieldName());
			// A rule naming a field absent from the view stops the whole build with a
			// NullPointerException from Validate.
			Validate.notNull(field, "未找到数据视图字段：%s", horizontal.getFieldName());
			Object value = getConditionValue(executeContext, horizontal);
			SqlParamAnalysis.handleParamCondition(executeContext, horizontal.getFieldName(), field.getFieldType(), horizontal.getOprtType(), value);
		}
		
	}

	private static Object getConditionValue(ExecuteContextModel executeContext, DataAuthHorizontalEntity horizontal) {
		Integer sourceType = horizontal.getParamSourceType();
		// Switching on the boxed Integer unboxes it, so a null source type throws
		// NullPointerException; codes other than 2 and 3 are rejected.
		switch (sourceType) {
		// 固定值
		case 2:
			return getRelationValue(horizontal);
		// 预制值
		case 3:
			SQLPresetValueAnalysis sqlPresetValueAnalysis = executeContext.getSqlPresetValueAnalysis();
			return sqlPresetValueAnalysis.getPresetValue(horizontal.getParamKey(), horizontal.getLevel());
		default:
			throw new IllegalArgumentException(String.format("不能识别参数来源：%s", sourceType));
		}
	}

	private static Object getRelationValue(DataAuthHorizontalEntity horizontal) {
		// valueOf throws IllegalArgumentException for an operator name not in the enum, before the
		// set of relations is checked.
		SqlOperatorEnum operator = SqlOperatorEnum.valueOf(horizontal.getOprtType());
		Set<DataAuthHorizontalRelationEntity> relations = horizontal.getAuthRelations();
		switch (operator) {
		case EQ:
		case NEQ:
			// Equality operators take exactly one relation, for example one record giving a single
			// value for EQ.
			Validate.isTrue(relations != null && relations.size() == 1, "横向权限【%s】的固定值错误，请检查", horizontal.getFieldName());
			DataAuthHorizontalRelationEntity relation = relations.iterator().next();
			return relation.getAuthRelationIds();
		case IN:
		case NIN:
			Validate.notEmpty(relations, "横向权限【%s】的固定值错误，请检查", horizontal.getFieldName());
			// Set-membership operators return a list with each relation's ids, in the set's
			// iteration order.
			return relations.stream().map(DataAuthHorizontalRelationEntity::getAuthRelationIds).collect(Collectors.toList());	
		default:
			throw new IllegalArgumentException(String.format("不能识别的横向权限操作符：%s", horizontal.getOprtType()));
		}
	}

}
