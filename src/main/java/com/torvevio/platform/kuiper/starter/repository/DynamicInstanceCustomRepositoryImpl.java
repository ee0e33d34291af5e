/*
 * Runs native SQL through the injected JPA EntityManager and returns each row as a JSON object
 * keyed by column alias. The public finders use String.format to build SELECT text from table and
 * column names, leaving the parent or instance id as positional parameter ?1. All of them go
 * through executeQuery, which binds the id, sets Hibernate's alias-to-map transformer and passes
 * the result list through fastjson. The last two methods instead format every argument straight
 * into the SQL text and run it with no transformer and no bound parameters.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang3.Validate;
import org.hibernate.query.internal.NativeQueryImpl;
import org.hibernate.transform.Transformers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * @Description: 动态实例接口
 */
@Repository("DynamicInstanceCustomRepositoryImpl")
public class DynamicInstanceCustomRepositoryImpl implements DynamicInstanceCustomRepository {
	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicInstanceCustomRepositoryImpl.class);

	/**
	 * JPA EntityManager shared by every query in this class; it is used as a Spring-managed proxy
	 * tied to the current persistence context.
	 */
	@Autowired
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Passes no parameters, so the SQL given here must not contain ?n placeholders.
	 */
	@Override
	public JSONArray execute(String sql) {
		return this.executeQuery(sql);
	}

	private JSONArray executeQuery(String sql, Object... params) {
		// Validate.notBlank throws on a null, empty or whitespace-only SQL string before anything
		// reaches the database.
		Validate.notBlank(sql, "传入SQL不能为空，请检查!!");
		LOGGER.debug("动态模型执行sql ：{}", sql);
		Query query = entityManager.createNativeQuery(sql);
		for (int i = 0; i < params.length; i++) {
			// JPA positional parameters start at 1, so params[0] fills ?1; each finder below
			// passes exactly one value for its single ?1.
			query.setParameter(i + 1, params[i]);
		}
		// 查询结果按列别名转换为Map
		query.unwrap(NativeQueryImpl.class)
				.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		// Because of the transformer, each element is a Map from alias to value, so serialising
		// and reparsing the list yields a JSONArray of JSONObjects; an empty result becomes an
		// empty array.
		List<?> list = query.getResultList();
		JSONArray jsonArr = JSON.parseArray(JSON.toJSONString(list));
		LOGGER.debug(jsonArr == null ? "" : JSON.toJSONString(jsonArr));
		return jsonArr;
	}

	@Override
	public JSONArray findManyToMany(String parentTableName, String targetTableName, String parentId) {
		// Sorting the two names makes the mapping table name the same whichever side is the
		// parent: for order and item, both directions use item_order_mapping.
		List<String> sortedNames = Arrays.asList(parentTableName, targetTableName).stream().sorted()
				.collect(Collectors.toList());
		String mappingTable = String.format("%s_%s_mapping", sortedNames.get(0), sortedNames.get(1));
		// The target column is aliased to id, so each JSON row has the key id; with parent order
		// and target item the SQL is select item_id id from item_order_mapping where order_id =
		// ?1.
		String mtmFormat = "select %s_id id from %s where %s_id = ?1";
		String mtmSQL = String.format(mtmFormat, targetTableName, mappingTable, parentTableName);
		return this.executeQuery(mtmSQL, parentId);
	}

	@Override
	public JSONArray findProperties(Set<TemplatePropertyEntity> properties, String mainTableName,
			String formInstanceId) {
		// Each property adds "dbName name,", aliasing the column to the property name so the JSON
		// keys match property names; the trailing comma is removed once the loop ends.
		String columnsPattern = "%s %s,";
		StringBuilder sqlBuilder = new StringBuilder();
		for (TemplatePropertyEntity prop : properties) {
			Validate.notBlank(prop.getPropertyDbName(), "在动态模板中，主表一般属性对应的数据库字段信息必须有值，请检查!!");
			Validate.notBlank(prop.getPropertyName(), "在动态模板中，主表一般属性的名称必须有值，请检查!!");

			sqlBuilder.append(String.format(columnsPattern, prop.getPropertyDbName(), prop.getPropertyName()));
		}
		// 拼凑完整的查询SQL
		sqlBuilder.insert(0, "select ").replace(sqlBuilder.length() - 1, sqlBuilder.length(), "").append(" from ")
				.append(mainTableName);

		// With properties c_code→code and c_title→title on table t_main, the finished SQL is
		// select c_code code,c_title title from t_main where form_instance_id = ?1.
		sqlBuilder.append(" where form_instance_id = ?1");

		return this.executeQuery(sqlBuilder.toString(), formInstanceId);
	}

	/** 
	* @param properties
	* @param targetTableName
	* @param parentTableName 父类表名称
	* @param parentId 父类id
	* @param targetPropertyDesc
	* @return 
	*/
	@Override
	public JSONArray findProperties(Set<TemplatePropertyEntity> properties, String targetTableName, String parentTableName, String parentId,
			String targetPropertyDesc) {
		// Columns carry the target alias because the parent table is joined in, so a column name
		// present in both tables is not ambiguous.
		String columnsPattern = "target.%s %s,";
		StringBuilder sqlBuilder = new StringBuilder();
		for (TemplatePropertyEntity prop : properties) {
			// Validate treats its message as a format string, so targetPropertyDesc fills the %s
			// in the error text.
			Validate.notBlank(prop.getPropertyDbName(), "%s的一般属性对应的数据库字段信息必须有值，请检查!!", targetPropertyDesc);
			Validate.notBlank(prop.getPropertyName(), "%s一般属性的名称必须有值，请检查!!", targetPropertyDesc);

			sqlBuilder.append(String.format(columnsPattern, prop.getPropertyDbName(), prop.getPropertyName()));
		}
		// 拼凑完整的查询SQL
		sqlBuilder.insert(0, "select ").replace(sqlBuilder.length() - 1, sqlBuilder.length(), "").append(" from ")
				.append(String.format("%s target ", targetTableName))
				.append(String.format("left join %s parent on target.%s_id = parent.id ", parentTableName, parentTableName))
				.append("where parent.id = ?1");
		// The target table must have a <parentTableName>_id column; for target item, parent order
		// and property c_qty→qty the SQL is select target.c_qty qty from item target left join
		// order parent on target.order_id = parent.id where parent.id = ?1.
		return this.executeQuery(sqlBuilder.toString(), parentId);
	}

	@Override
	public JSONArray findManyToOne(String parentTableName, String targetTableName, String parentPropertyDbName,
			String parentId) {
		// Here the link is stored on the parent row: parent.<parentPropertyDbName> holds the
		// target id, and only target.id is selected.
		String mtoFormat = "select target.id from %s target left join %s parent on target.id = parent.%s where parent.id = ?1";
		String mtoSQL = String.format(mtoFormat, targetTableName, parentTableName, parentPropertyDbName);
		return this.executeQuery(mtoSQL, parentId);
	}

	@Override
	public void executeNativeSQL(String sql, Object... args) {
		// String.format expands %s and other specifiers in sql using args, so the caller passes a
		// format string and must write a literal % as %%; under JPA, executeUpdate needs an active
		// transaction.
		String querySql = String.format(sql, args);
		Query sqlQuery = entityManager.createNativeQuery(querySql);
		sqlQuery.executeUpdate();
	}

	@Override
	public List<?> executeQuerySql(String sql, Object... args) {
		// Formats the SQL the same way as executeNativeSQL but sets no transformer, so the rows
		// come back as the provider's raw values rather than maps.
		String querySql = String.format(sql, args);
		Query query = entityManager.createNativeQuery(querySql);
		return query.getResultList();
	}
}
