/*
 * Builds native SQL from table and column names passed in by callers, runs it through the injected
 * JPA EntityManager, and returns the rows as fastjson arrays. The relation and property lookups
 * only assemble a SELECT string and then hand it to executeWithParameter, which binds one named
 * parameter. Both query paths turn each row into a map keyed by column alias and round-trip the
 * list through JSON text to get a JSONArray. executeNativeSQL and executeQuerySql fill the pattern
 * with String.format and bind no parameters, and executeQuerySql returns the raw result list.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.TemplatePropertyEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/** 动态表单属性实现类
 * 
 */
@Repository("DynamicInstanceCustomRepositoryImpl")
public class DynamicInstanceCustomRepositoryImpl implements DynamicInstanceCustomRepository {

	private static Logger LOGGER = LoggerFactory.getLogger(DynamicInstanceCustomRepositoryImpl.class);

	@PersistenceContext
	@Autowired
	private EntityManager entityManager;

	@Override
	public JSONArray execute(String sql) {
		// Validate.notBlank throws NullPointerException for a null sql and
		// IllegalArgumentException for an empty or whitespace-only one, so nothing reaches the
		// EntityManager.
		Validate.notBlank(sql, "传入SQL不能为空，请检查!!");
		LOGGER.debug("动态模型执行sql ：" + sql);
		Query query = entityManager.createNativeQuery(sql);
		// 添删改语句没有结果集，执行后返回空数组
		if (StringUtils.startsWithAny(StringUtils.lowerCase(sql.trim()), "insert", "update", "delete")) {
			query.executeUpdate();
			return new JSONArray();
		}
		// ALIAS_TO_ENTITY_MAP turns each row into a Map from column alias to value; without it
		// rows come back as Object[] and the JSON would lose the column names.
		query.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		List<?> list = query.getResultList();
		// Serializing the list and parsing it back turns the maps into JSONObjects, and an empty
		// result becomes an empty array.
		JSONArray jsonArr = JSONArray.parseArray(JSONObject.toJSONString(list));
		LOGGER.debug(jsonArr == null? "" : JSONObject.toJSONString(jsonArr));
		return jsonArr;
	}

	/**
	 * Same query path as execute but with one bound named parameter and no insert/update/delete
	 * branch, so it only suits SELECT statements.
	 */
	private JSONArray executeWithParameter(String sql, String paramName, Object paramValue) {
		Validate.notBlank(sql, "传入SQL不能为空，请检查!!");
		LOGGER.debug("动态模型执行sql ：" + sql);
		Query query = entityManager.createNativeQuery(sql);
		query.setParameter(paramName, paramValue);
		query.unwrap(SQLQuery.class).setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		List<?> list = query.getResultList();
		JSONArray jsonArr = JSONArray.parseArray(JSONObject.toJSONString(list));
		LOGGER.debug(jsonArr == null? "" : JSONObject.toJSONString(jsonArr));
		return jsonArr;
	}

	@Override
	public JSONArray findManyToMany(String parentTableName, String targetTableName, String parentId) {
		// 表名按字符串升序排列，生成中间表名
		List<String> sortedNames = Arrays.asList(parentTableName, targetTableName).stream().sorted().collect(Collectors.toList());
		// Sorting makes the mapping table name independent of argument order: parent "form_b" and
		// target "form_a" both give "form_a_form_b_mapping", and the query becomes "select
		// form_a_id id from form_a_form_b_mapping where form_b_id = :parentId".
		String mappingTable = String.format("%s_%s_mapping", sortedNames.get(0), sortedNames.get(1));
		String mtmFormat = "select %s_id id from %s where %s_id = :parentId";
		String mtmSQL = String.format(mtmFormat, targetTableName, mappingTable, parentTableName);
		JSONArray jsonArr = executeWithParameter(mtmSQL, "parentId", parentId);
		return jsonArr;
	}

	@Override
	public JSONArray findProperties(Set<TemplatePropertyEntity> properties, String mainTableName, String formInstanceId) {
		String columnsPattern = "%s %s,";
		StringBuilder sqlBuilder = new StringBuilder();
		for(TemplatePropertyEntity prop :  properties) {
			Validate.notBlank(prop.getPropertyDbName(), "在动态模板中，主表一般属性对应的数据库字段信息必须有值，请检查!!");
			Validate.notBlank(prop.getPropertyName(), "在动态模板中，主表一般属性的名称必须有值，请检查!!");
			// Each property adds "dbName alias,", so the property name becomes the key in the row
			// map, e.g. "user_name userName,".
			sqlBuilder.append(String.format(columnsPattern, prop.getPropertyDbName(), prop.getPropertyName()));
		}
		// The receiver insert runs before replace evaluates its arguments, so the length used
		// already includes "select " and the replace strips only the last comma: "select user_name
		// userName from t1 where form_instance_id = :formInstanceId".
		sqlBuilder.insert(0, "select ")
		.replace(sqlBuilder.length()-1, sqlBuilder.length(), "")
		.append(" from ").append(mainTableName)
		.append(" where form_instance_id = :formInstanceId");
		
		return executeWithParameter(sqlBuilder.toString(), "formInstanceId", formInstanceId);
	}

	@Override
	public JSONArray findProperties(Set<TemplatePropertyEntity> properties, String targetTableName, String parentTableName,
			String parentId, String targetPropertyDesc) {
		String columnsPattern = "target.%s %s,";
		StringBuilder sqlBuilder = new StringBuilder();
		for(TemplatePropertyEntity prop : properties) {
			Validate.notBlank(prop.getPropertyDbName(), "%s的一般属性对应的数据库字段信息必须有值，请检查!!", targetPropertyDesc);
			Validate.notBlank(prop.getPropertyName(), "%s一般属性的名称必须有值，请检查!!", targetPropertyDesc);
			sqlBuilder.append(String.format(columnsPattern, prop.getPropertyDbName(), prop.getPropertyName()));
		}
		// The child table is expected to hold a "<parentTable>_id" column, e.g. parent "t_order"
		// joins on target.t_order_id = parent.id.
		sqlBuilder.insert(0, "select ")
		.replace(sqlBuilder.length()-1, sqlBuilder.length(), "")
		.append(" from ").append(String.format("%s target ", targetTableName))
		.append(String.format("left join %s parent on target.%s_id = parent.id ", parentTableName, parentTableName))
		.append("where parent.id = :parentId");
		
		return executeWithParameter(sqlBuilder.toString(), "parentId", parentId);
	}

	@Override
	public JSONArray findManyToOne(String parentTableName, String targetTableName, String parentPropertyDbName,
			String parentId) {
		// Here the parent row holds the target id in the column parentPropertyDbName, the reverse
		// of the child-table join above.
		String mtoFormat = "select target.id from %s target left join %s parent on target.id = parent.%s where parent.id = :parentId";
		String mtoSQL = String.format(mtoFormat, targetTableName, parentTableName, parentPropertyDbName);
		JSONArray jsonArr = executeWithParameter(mtoSQL, "parentId", parentId);
		return jsonArr;
	}
	
	@Override
	public void executeNativeSQL(String pattern, Object... params) {
		// The params are placed into the text by String.format rather than bound, and
		// executeUpdate needs an active transaction.
		String sql = String.format(pattern, params);
		Query sqlQuery = entityManager.createNativeQuery(sql);
		sqlQuery.executeUpdate();
	}

	@Override
	public List<?> executeQuerySql(String pattern, Object... params) {
		String querySql = String.format(pattern, params);
		Query query = entityManager.createNativeQuery(querySql);
		// With no result transformer, each row is an Object[] for several columns or a single
		// value for one column.
		return query.getResultList();
	}
}
