/*
 * Generates MySQL DDL from a form template and runs it as native SQL through the JPA
 * EntityManager, either creating a fresh set of tables or altering existing ones to match a
 * changed template. A template becomes a main table plus one table per group and per item.
 * ManyToOne relations become foreign-key columns inside the owning table, and ManyToMany relations
 * become separate mapping tables keyed by both sides. Statements are collected into lists first
 * and executed together at the end, with mapping tables, whose foreign keys point at the generated
 * tables, run last. An upgrade may only add columns, relations, groups and items, widen string
 * columns or relax NOT NULL; Validate rejects any removal or type change before a single statement
 * is executed.
 */
package com.torvevio.platform.kuiper.starter.repository.table;

import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemEntity;
import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;
import com.torvevio.platform.kuiper.entity.TemplateRelationEntity;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Holds no mutable state of its own besides the injected EntityManager; each public method builds
 * its own local statement lists, and the static type map is only read.
 */
@Repository("TableOperateRepositoryImpl")
public class TableOperateRepositoryImpl implements TableOperateRepositoryCustom {

	/**
	 * Maps a fully qualified Java class name, as stored on a property, to the MySQL column type
	 * written into DDL; Float and BigDecimal both map to float. A class name not listed here makes
	 * get return null, and only the varchar type receives a length in the generated column
	 * definitions.
	 */
	private static Map<String, String> classTypeMapping = new HashMap<String, String>();

	static {
		// Java类型与数据库字段类型的映射
		classTypeMapping.put("java.lang.String", "varchar");
		classTypeMapping.put("java.lang.Integer", "int");
		classTypeMapping.put("java.lang.Long", "bigint");
		classTypeMapping.put("java.lang.Float", "float");
		classTypeMapping.put("java.math.BigDecimal", "float");
		classTypeMapping.put("java.lang.Double", "double");
		classTypeMapping.put("java.lang.Boolean", "bit");
		classTypeMapping.put("java.util.Date", "timestamp");
	}

	/**
	 * Every statement goes through this manager: DDL via createNativeQuery plus executeUpdate, and
	 * lookups via getResultList.
	 */
	@Autowired
	@PersistenceContext
	private EntityManager entityManager;

	@Override
	@Transactional
	public void createTable(TemplateEntity template) {
		String resouceTableName = template.getTableName();
		Set<TemplatePropertyEntity> properties = template.getProperties();

		StringBuffer sqlDdl = new StringBuffer();
		sqlDdl.append("CREATE TABLE " + quoteIdentifier(resouceTableName) + " (").append(System.getProperty("line.separator"));// 表名
		// Each column, unique-key and foreign-key line ends in a comma, so the PRIMARY KEY clause
		// appended afterwards closes the list without a trailing comma.
		sqlDdl.append(createTableProperties(resouceTableName, properties)).append(System.getProperty("line.separator"));
		
		Set<TemplateRelationEntity> relations = template.getRelations();
		if (relations != null && !relations.isEmpty()) {
			// Only ManyToOne relations add columns to this table. equals is called on the relation
			// type, so a relation whose type is null throws NullPointerException inside this
			// filter.
			Set<TemplateRelationEntity> manyToOneRelations = relations.stream()
					.filter(item -> item.getRelationType().equals("ManyToOne")).collect(Collectors.toSet());
			if (manyToOneRelations != null && !manyToOneRelations.isEmpty()) {
				sqlDdl.append(createManyToOneRelations(manyToOneRelations)).append(System.getProperty("line.separator"));
			}
		}

		// The key always names the `id` column, which nothing here adds on its own, so the
		// template's plain properties must include one with that db name.
		sqlDdl.append("  PRIMARY KEY (`id`) ").append(System.getProperty("line.separator"));
		sqlDdl.append(") ENGINE=InnoDB DEFAULT CHARSET=utf8;").append(System.getProperty("line.separator"));
		
		// Mapping-table DDL from the main table, its items and its groups all collects in this
		// single list, so it can run after every table those mapping tables reference.
		List<String> manyToManyMappingSqls = new LinkedList<String>();
		if (relations != null && !relations.isEmpty()) {
			Set<TemplateRelationEntity> manyToManyRelations = relations.stream()
					.filter(item -> item.getRelationType().equals("ManyToMany")).collect(Collectors.toSet());
			if (manyToManyRelations != null && !manyToManyRelations.isEmpty()) {
				createManyToManyRelations(resouceTableName, manyToManyRelations, manyToManyMappingSqls);
			}
		}

		// 获得ItemRelations(1:N关联)
		Set<TemplateItemEntity> oneToManyRelations = template.getItemRelations();
		List<String> oneToManySqls = new LinkedList<String>();
		// Item tables go to oneToManySqls; any ManyToMany relations on the items append to the
		// shared mapping list.
		createItems(oneToManyRelations, manyToManyMappingSqls, oneToManySqls);

		// 获得GroupRelations（1:1组）
		Set<TemplateGroupEntity> oneToOneRelations = template.getGroupRelations();
		List<String> oneToOneSqls = new LinkedList<String>();
		// Groups also build the tables of their own nested items, which is why the item list is
		// passed along and keeps growing here.
		createGroups(oneToOneRelations, manyToManyMappingSqls, oneToOneSqls, oneToManySqls);

		// Execution order is main table, group tables, item tables, then mapping tables. Each
		// mapping table has foreign keys to tables created in the earlier steps, so running it
		// sooner would fail on a missing table.
		Query sqlQuery = entityManager.createNativeQuery(sqlDdl.toString());
		sqlQuery.executeUpdate();
		for (String oneToOneSql : oneToOneSqls) {
			sqlQuery = entityManager.createNativeQuery(oneToOneSql);
			sqlQuery.executeUpdate();
		}
		for (String oneToManySql : oneToManySqls) {
			sqlQuery = entityManager.createNativeQuery(oneToManySql);
			sqlQuery.executeUpdate();
		}
		for (String manyToManyMappingSql : manyToManyMappingSqls) {
			sqlQuery = entityManager.createNativeQuery(manyToManyMappingSql);
			sqlQuery.executeUpdate();
		}
	}

	/**
	 * 构建普通字段DDL语句
	 * @param resouceTableName
	 * @param properties
	 * @return
	 */
	private String createTableProperties(String resouceTableName, Set<TemplatePropertyEntity> properties) {
		// Throws IllegalArgumentException on a null or empty set, so the main table and every item
		// must have at least one plain property; groups skip this call when they have none.
		Validate.isTrue(properties != null && !properties.isEmpty(), "在构建一般属性创建语句时，不允许传入空集合描述");
		StringBuffer sqlDdl = new StringBuffer();
		// 字段列
		for (TemplatePropertyEntity templateProperty : properties) {
			// A missing maxLen falls back to 255, but the length only reaches the DDL for columns
			// whose class maps to varchar.
			Integer maxLen = templateProperty.getMaxLen();
			if (maxLen == null) {
				maxLen = 255;
			}
			String propertyDbName = templateProperty.getPropertyDbName();
			String propertyClassName = templateProperty.getPropertyClassName();
			Boolean nullable = templateProperty.getNullable();
			Boolean unique = templateProperty.getUnique();
			// nullable, unique and primaryKey are unboxed below, so each must be non-null or a
			// NullPointerException is thrown. A unique key is added only for a non-primary-key
			// column, since the primary key is unique already.
			Boolean primaryKey = templateProperty.getPrimaryKey();
			// 组织成一行
			sqlDdl.append(buildSqlPropertyLine(propertyDbName, propertyClassName, maxLen, nullable))
					.append(System.getProperty("line.separator"));
			// 添加唯一键约束
			if (unique && !primaryKey) {
				sqlDdl.append(buildSqlUkLine(propertyDbName)).append(System.getProperty("line.separator"));
			}
		}
		return sqlDdl.toString();
	}

	/**
	 * 构建ManyToOne关联关系
	 * @param relations
	 * @return
	 */
	private String createManyToOneRelations(Set<TemplateRelationEntity> relations) {
		Validate.isTrue(relations != null && !relations.isEmpty(), "在构建ManyToOne关联属性创建语句时，不允许传入空集合描述");
		StringBuffer sqlDdl = new StringBuffer();
		for (TemplateRelationEntity templateRelationItem : relations) {
			String relationType = templateRelationItem.getRelationType();
			// Callers filter by type before calling, yet this check still rejects any other
			// relation type with IllegalArgumentException if an unfiltered set is passed.
			Validate.isTrue(StringUtils.equals(relationType, "ManyToOne"), "发现关联类型错误的属性，请检查");
			String propertyDbName = templateRelationItem.getPropertyDbName();
			String propertyClassName = templateRelationItem.getPropertyClassName();
			String targetTableName = templateRelationItem.getTargetTableName();
			Validate.notBlank(targetTableName,
					"在处理关联关系时，发现`%s`（ManyToOne）没有填写目标数据表，请检查!!", propertyDbName);

			// A relation with no class name becomes a varchar column; relations carry no length,
			// so the column is always 255 long here.
			if (StringUtils.isBlank(propertyClassName)) {
				propertyClassName = "java.lang.String";
			}
			Integer maxLen = 255;
			Boolean nullable = templateRelationItem.getNullable();

			// Every foreign key built here references the target table's `id` column.
			String targetPkName = "id";

			// 组织成一行
			sqlDdl.append(buildSqlPropertyLine(propertyDbName, propertyClassName, maxLen, nullable))
					.append(System.getProperty("line.separator"));
			// The constraint names the column added on the line just above, so the two lines must
			// stay in this order within the same CREATE TABLE.
			sqlDdl.append(buildSqlFkLine(propertyDbName, targetTableName, targetPkName))
					.append(System.getProperty("line.separator"));
		}

		return sqlDdl.toString();
	}

	/**
	 * 构建ManyToMany关联关系
	 * @param resouceTableName
	 * @param relations
	 * @param mappingTableSqlDdls
	 */
	private void createManyToManyRelations(String resouceTableName, Set<TemplateRelationEntity> relations,
			List<String> mappingTableSqlDdls) {
		// Only null is rejected here; an empty set simply produces no mapping tables.
		Validate.isTrue(relations != null, "在构建ManyToMany关联属性创建语句时，不允许传入空集合描述");
		for (TemplateRelationEntity templateRelationItem : relations) {
			StringBuffer sqlDdl = new StringBuffer();
			String relationType = templateRelationItem.getRelationType();
			Validate.isTrue(StringUtils.equals(relationType, "ManyToMany"), "发现关联类型错误的属性，请检查");
			String propertyClassName = templateRelationItem.getPropertyClassName();
			if (StringUtils.isBlank(propertyClassName)) {
				propertyClassName = "java.lang.String";
			}
			String targetTableName = templateRelationItem.getTargetTableName();
			Validate.notBlank(targetTableName, "确定的ManyToMany关系，其目标数据表名必须填写，请检查数据表【%s】的设定!!", resouceTableName);

			String targetPkName = "id";
			String resoucePkName = "id";// table entity pk property db name

			// Sorting the two table names gives one mapping-table name whichever side declares the
			// relation: resource "order" and target "item" sort to "item", "order".
			List<String> sortedNames = Arrays.asList(resouceTableName, targetTableName).stream().sorted()
					.collect(Collectors.toList());

			// Continuing the example, the table is "item_order_mapping", with key columns
			// "order_id" and "item_id".
			String mappingTable = String.format("%s_%s_mapping", sortedNames.get(0), sortedNames.get(1));
			String mappingResourceKey = String.format("%s_%s", resouceTableName, resoucePkName);
			String mappingTargetKey = String.format("%s_%s", targetTableName, targetPkName);
			// Constraint names are "FK_" plus a random UUID, upper-cased with hyphens removed, 35
			// characters in all; they differ on every run and cannot be derived from the table
			// names.
			String mappingResourceFk = UUID.randomUUID().toString();
			mappingResourceFk = StringUtils.join("FK_", mappingResourceFk).toUpperCase().replaceAll("\\-", "");
			String mappingTargetFk = UUID.randomUUID().toString();
			mappingTargetFk = StringUtils.join("FK_", mappingTargetFk).toUpperCase().replaceAll("\\-", "");

			sqlDdl.append("CREATE TABLE " + quoteIdentifier(mappingTable) + " (").append(System.getProperty("line.separator"));// 表名
			// Both key columns are varchar(255) NOT NULL whatever class name the relation carries,
			// and they must match the type of the `id` columns they reference.
			sqlDdl.append("  " + quoteIdentifier(mappingResourceKey) + " varchar(255) NOT NULL,")
					.append(System.getProperty("line.separator"));
			sqlDdl.append("  " + quoteIdentifier(mappingTargetKey) + " varchar(255) NOT NULL,")
					.append(System.getProperty("line.separator"));
			// The composite primary key stops the same resource-target pair from being stored
			// twice.
			sqlDdl.append("  PRIMARY KEY (" + quoteIdentifier(mappingResourceKey) + "," + quoteIdentifier(mappingTargetKey) + "),")
					.append(System.getProperty("line.separator"));
			sqlDdl.append("  CONSTRAINT " + quoteIdentifier(mappingResourceFk) + " FOREIGN KEY (" + quoteIdentifier(mappingResourceKey)
					+ ") REFERENCES " + quoteIdentifier(resouceTableName) + " (" + quoteIdentifier(resoucePkName) + "),")
					.append(System.getProperty("line.separator"));
			sqlDdl.append("  CONSTRAINT " + quoteIdentifier(mappingTargetFk) + " FOREIGN KEY (" + quoteIdentifier(mappingTargetKey) + ")"
					+ " REFERENCES " + quoteIdentifier(targetTableName) + " (" + quoteIdentifier(targetPkName) + ") ")
					.append(System.getProperty("line.separator"));
			sqlDdl.append(") ENGINE=InnoDB DEFAULT CHARSET=utf8;").append(System.getProperty("line.separator"));
			// Each relation yields one complete CREATE TABLE statement, appended to the caller's
			// list rather than run here.
			mappingTableSqlDdls.add(sqlDdl.toString());
		}
	}

	/**
	 * 创建表单明细项表结构
	 * @param oneToManyRelations   明细项集合
	 * @param manyToManyMappingSqls
	 * @param oneToManySqls
	 */
	private void createItems(Set<TemplateItemEntity> oneToManyRelations, List<String> manyToManyMappingSqls,
			List<String> oneToManySqls) {
		// A null or empty item set adds nothing to either list.
		if (oneToManyRelations == null || oneToManyRelations.isEmpty()) {
			return;
		}
		for (TemplateItemEntity oneToManyItem : oneToManyRelations) {
			StringBuffer oneToManySqlDdl = new StringBuffer();
			// 获得明细项的表名，和属性集合
			String currentTableName = oneToManyItem.getTableName();
			// Validate.notBlank throws on a null, empty or whitespace-only name, aborting the
			// whole build before any SQL has run.
			Validate.notBlank(currentTableName, "在构建明细编辑项时，未发现明细编辑项对应的数据表名，请检查!!");
			// 包含表名和主键id
			oneToManySqlDdl.append("CREATE TABLE " + quoteIdentifier(currentTableName) + " (").append(System.getProperty("line.separator"));
			// 获得明细项的属性集合
			Set<TemplatePropertyEntity> oneToManyProperties = oneToManyItem.getProperties();
			// 创建属性字段
			oneToManySqlDdl.append(createTableProperties(currentTableName, oneToManyProperties))
					.append(System.getProperty("line.separator"));
			// 获得为明细项创建的关联关系集合
			Set<TemplateRelationEntity> omRlations = oneToManyItem.getRelations();
			// Replacing null with an empty set lets the two type filters below be skipped by the
			// emptiness checks.
			if (omRlations == null) {
				omRlations = new LinkedHashSet<TemplateRelationEntity>();
			}
			// 创建的关联关系集合不为空并且不为空集合
			if (omRlations != null && !omRlations.isEmpty()) {
				// 筛选出类型为多对一的情况
				Set<TemplateRelationEntity> manyToOneRelations = omRlations.stream()
						.filter(item -> item.getRelationType().equals("ManyToOne")).collect(Collectors.toSet());
				if (manyToOneRelations != null && !manyToOneRelations.isEmpty()) {
					// 构建多对一的关联关系
					oneToManySqlDdl.append(createManyToOneRelations(manyToOneRelations))
							.append(System.getProperty("line.separator"));
				}
			}
			// 主键
			oneToManySqlDdl.append("  PRIMARY KEY (`id`) ").append(System.getProperty("line.separator"));
			oneToManySqlDdl.append(") ENGINE=InnoDB DEFAULT CHARSET=utf8;").append(System.getProperty("line.separator"));
			// The item's own table is queued before its ManyToMany mapping tables are built; those
			// go to the separate mapping list, which runs after all tables.
			oneToManySqls.add(oneToManySqlDdl.toString());
			// 元素存在关联关系集合，并且集合不为空
			if (omRlations != null && !omRlations.isEmpty()) {
				Set<TemplateRelationEntity> manyToManyRelations = omRlations.stream()
						.filter(item -> item.getRelationType().equals("ManyToMany")).collect(Collectors.toSet());
				// ManyToMany
				if (manyToManyRelations != null && !manyToManyRelations.isEmpty()) {
					// ManyToMany关联关系
					createManyToManyRelations(currentTableName, manyToManyRelations, manyToManyMappingSqls);
				}
			}
		}
	}

	private void createGroups(Set<TemplateGroupEntity> oneToOneRelations, List<String> manyToManyMappingSqls,
			List<String> oneToOneSqls, List<String> oneToManySqls) {
		// A null or empty group set adds nothing.
		if (oneToOneRelations == null || oneToOneRelations.isEmpty()) {
			return;
		}

		for (TemplateGroupEntity oneToOneGroup : oneToOneRelations) {
			StringBuffer oneToOneSqlDdl = new StringBuffer();
			String currentTableName = oneToOneGroup.getTableName();
			String parentTableName = oneToOneGroup.getParentTableName();
			Validate.notBlank(currentTableName, "在构建分组项时，未发现分组项对应的数据表名，请检查!!");
			// The parent table name must be present, though it does not appear in the DDL
			// generated for the group.
			Validate.notBlank(parentTableName, "在构建分组项时，未发现分组项对应的上层数据表名，请检查!!");
			oneToOneSqlDdl.append("CREATE TABLE " + quoteIdentifier(currentTableName) + " (").append(System.getProperty("line.separator"));
			Set<TemplatePropertyEntity> oneToOneProperties = oneToOneGroup.getProperties();
			// Unlike items, a group may have no plain properties; then its DDL holds only relation
			// columns and the PRIMARY KEY clause, which still names `id`.
			if (oneToOneProperties != null && !oneToOneProperties.isEmpty()) {
				oneToOneSqlDdl.append(createTableProperties(currentTableName, oneToOneProperties))
						.append(System.getProperty("line.separator"));
			}

			Set<TemplateRelationEntity> ooRlations = oneToOneGroup.getRelations();
			if (ooRlations != null && !ooRlations.isEmpty()) {
				Set<TemplateRelationEntity> manyToOneRelations = ooRlations.stream()
						.filter(item -> item.getRelationType().equals("ManyToOne")).collect(Collectors.toSet());
				if (manyToOneRelations != null && !manyToOneRelations.isEmpty()) {
					oneToOneSqlDdl.append(createManyToOneRelations(manyToOneRelations))
							.append(System.getProperty("line.separator"));
				}
			}

			oneToOneSqlDdl.append("  PRIMARY KEY (`id`) ").append(System.getProperty("line.separator"));
			oneToOneSqlDdl.append(") ENGINE=InnoDB DEFAULT CHARSET=utf8;").append(System.getProperty("line.separator"));
			oneToOneSqls.add(oneToOneSqlDdl.toString());

			if (ooRlations != null && !ooRlations.isEmpty()) {
				Set<TemplateRelationEntity> manyToManyRelations = ooRlations.stream()
						.filter(item -> item.getRelationType().equals("ManyToMany")).collect(Collectors.toSet());
				if (manyToManyRelations != null && !manyToManyRelations.isEmpty()) {
					createManyToManyRelations(currentTableName, manyToManyRelations, manyToManyMappingSqls);
				}
			}

			// 获得ItemRelations(1:N关联)
			Set<TemplateItemEntity> currentOneToManyRelations = oneToOneGroup.getItemRelations();
			// Nested items are appended to the same item list, so their tables run after all group
			// tables.
			createItems(currentOneToManyRelations, manyToManyMappingSqls, oneToManySqls);
		}
	}

	/**
	 * 建立关联字段
	 * @param propertyDbName
	 * @param targetTableName
	 * @param targetPropertyDbName
	 * @return
	 */
	private String buildSqlFkLine(String propertyDbName, String targetTableName, String targetPropertyDbName) {
		String fkLine = null;
		String currentUuid = UUID.randomUUID().toString();
		// Random name as in the mapping-table constraints: "FK_" plus 32 upper-case hex digits.
		String fkName = StringUtils.join("FK_", currentUuid).toUpperCase().replaceAll("\\-", "");
		// For column "customer" referencing table "customer_t", the line reads "  CONSTRAINT
		// `FK_…` FOREIGN KEY (`customer`) REFERENCES `customer_t` (`id`) , ".
		fkLine = String.format("  CONSTRAINT %s FOREIGN KEY (%s) " + "REFERENCES %s (%s) , ", quoteIdentifier(fkName),
				quoteIdentifier(propertyDbName), quoteIdentifier(targetTableName), quoteIdentifier(targetPropertyDbName));
		return fkLine;
	}

	/**
	 * 为数据库对象名称添加反引号，并对名称中的反引号进行转义
	 * @param name
	 * @return
	 */
	private static String quoteIdentifier(String name) {
		// Wraps the name in backticks and doubles any backtick inside it, so "a`b" becomes
		// "`a``b`", the MySQL form for a quoted identifier.
		return "`" + StringUtils.replace(name, "`", "``") + "`";
	}

	/**
	 * 指定字段的唯一性约束
	 * @param propertyDbName
	 * @return
	 */
	private String buildSqlUkLine(String propertyDbName) {
		String currentUuid = UUID.randomUUID().toString();
		String ukName = StringUtils.join("UK_", currentUuid).toUpperCase().replaceAll("\\-", "");
		// For column "code" this yields "  UNIQUE KEY `UK_…` (`code`),"; the random name means two
		// runs never produce the same key name.
		return String.format("  UNIQUE KEY %s (%s),", quoteIdentifier(ukName), quoteIdentifier(propertyDbName));
	}

	/**
	 * 构建一行字段定义的sql语句
	 * @param propertyDbName
	 * @param propertyClassName
	 * @param maxlen
	 * @param nullable
	 * @return
	 */
	private String buildSqlPropertyLine(String propertyDbName, String propertyClassName, Integer maxlen,
			boolean nullable) {
		// For "name", "java.lang.String", length 64 and not nullable, the result is " `name`
		// varchar (64)  NOT NULL , "; for "java.lang.Long" the length is dropped, giving " `age`
		// bigint  NOT NULL , ".
		String field = null;
		// 获得当前数据库的类型
		String dbType = classTypeMapping.get(propertyClassName);
		// 如果为字符类型
		if (StringUtils.equals(dbType, "varchar")) {
			field = String.format(" %s %s (%d) ", quoteIdentifier(propertyDbName), dbType, maxlen);
		} else {
			field = String.format(" %s %s ", quoteIdentifier(propertyDbName), dbType);
		}
		// The parameter is a primitive boolean, so a caller passing a null Boolean fails with
		// NullPointerException at the call.
		if (nullable) {
			field = StringUtils.join(field, " DEFAULT NULL , ");
		} else {
			field = StringUtils.join(field, " NOT NULL , ");
		}
		return field;
	}

	@Override
	public Boolean existTableName(String tableName) {
		Validate.notBlank(tableName, "数据表的名字必须传入!!");
		// The name is bound as a LIKE pattern, so "_" and "%" inside it act as wildcards rather
		// than literal characters.
		Query query = this.entityManager.createNativeQuery(" show tables like ?1 ;");
		query.setParameter(1, tableName);
		List<?> result = query.getResultList();
		// True when the SHOW TABLES query returns at least one row.
		return (result != null && result.size() > 0);
	}

	/**
	 * 更新表结构：遍历目标表单的属性，用来修改原有表的结构，不允许删除已有的属性、关联、分组和明细编辑项
	 * 
	 * @param sourceTemplate 源表单
	 * @param targetTemplate 目标表单
	 */
	@Override
	public void upgradeTable(TemplateEntity sourceTemplate, TemplateEntity targetTemplate) {
		// Main-table alters and mapping-table DDL are kept in separate lists so mapping tables can
		// run last.
		List<String> mainTableUpgradeSqls = new LinkedList<String>();
		List<String> mappingTableUpgradeSqls = new LinkedList<String>();
		// 获得原表的一般属性
		Set<TemplatePropertyEntity> sourceProperties = sourceTemplate.getProperties();
		// 获得原表的关联属性
		Set<TemplateRelationEntity> sourceRelations = sourceTemplate.getRelations();
		// A null set on either side is treated as empty, so comparing templates without relations
		// takes the early exits in compareRelations.
		if (sourceRelations == null) {
			sourceRelations = Sets.newHashSet();
		}

		// 得到目标表的一般属性和关联属性
		Set<TemplatePropertyEntity> targetProperties = targetTemplate.getProperties();
		Set<TemplateRelationEntity> targetRelations = targetTemplate.getRelations();
		if (targetRelations == null) {
			targetRelations = Sets.newHashSet();
		}
		// 得到目标表的表名
		String resouceTableName = targetTemplate.getTableName();
		// The main table's name is taken from the target template, and every main-table statement
		// is generated against it.
		Validate.notBlank(resouceTableName, "错误的数据表信息，请检查!!");
		// 对目标表的属性进行检查
		compareProperties(resouceTableName, sourceProperties, targetProperties, mainTableUpgradeSqls);
		// 比较关联属性
		compareRelations(resouceTableName, sourceRelations, targetRelations, mainTableUpgradeSqls, mappingTableUpgradeSqls);

		List<String> groupAlterTableSqls = new LinkedList<String>();
		List<String> oneToOneSqls = new LinkedList<String>();
		List<String> oneToManySqls = new LinkedList<String>();

		Set<TemplateGroupEntity> sourceGroups = sourceTemplate.getGroupRelations();
		if (sourceGroups == null) {
			sourceGroups = Sets.newHashSet();
		}
		Set<TemplateGroupEntity> targetGroups = targetTemplate.getGroupRelations();
		if (targetGroups == null) {
			targetGroups = Sets.newHashSet();
		}

		// Groups are matched by table name. The toMap over the source groups below throws
		// IllegalStateException if two of them share a table name.
		Set<String> sourceGroupTableNames = sourceGroups.stream().map(TemplateGroupEntity::getTableName)
				.collect(Collectors.toSet());
		Set<String> targetGroupTableNames = targetGroups.stream().map(TemplateGroupEntity::getTableName)
				.collect(Collectors.toSet());
		// Any source group table missing from the target is rejected, so groups can be added but
		// never removed.
		Validate.isTrue(Sets.difference(sourceGroupTableNames, targetGroupTableNames).isEmpty(),
				"不允许进行分组信息的删除，请检查!!");
		// 获得和分组表名对应的分组集合
		Map<String, TemplateGroupEntity> sourceMappingGroups = sourceGroups.stream()
				.collect(Collectors.toMap(TemplateGroupEntity::getTableName, item -> item));
		if (targetGroups != null && !targetGroups.isEmpty()) {
			for (TemplateGroupEntity targetGroup : targetGroups) {
				String groupTableName = targetGroup.getTableName();
				// A target group with no source counterpart gets null here, and compareGroups then
				// builds its full set of tables.
				TemplateGroupEntity sourceGroup = sourceMappingGroups.get(groupTableName);
				// 比较分组，将目标表的组结构和原表的组结构进行比较(sourceGroup是否存在于targetGroup中)
				compareGroups(groupTableName, sourceGroup, targetGroup, groupAlterTableSqls, mappingTableUpgradeSqls,
						oneToOneSqls, oneToManySqls);
			}
		}

		List<String> itemAlterTableSqls = new LinkedList<String>();
		Set<TemplateItemEntity> sourceTemplateItems = sourceTemplate.getItemRelations();
		if (sourceTemplateItems == null) {
			sourceTemplateItems = Sets.newHashSet();
		}
		Set<TemplateItemEntity> targetTemplateItems = targetTemplate.getItemRelations();
		if (targetTemplateItems == null) {
			targetTemplateItems = Sets.newHashSet();
		}
		// 获得明细编辑项的表名集合
		Set<String> sourceItemsTableNames = sourceTemplateItems.stream().map(TemplateItemEntity::getTableName)
				.collect(Collectors.toSet());
		Set<String> targetItemsTableNames = targetTemplateItems.stream().map(TemplateItemEntity::getTableName)
				.collect(Collectors.toSet());
		// The same add-only rule holds for items: every source item table name must still be
		// present in the target.
		Validate.isTrue(Sets.difference(sourceItemsTableNames, targetItemsTableNames).isEmpty(),
				"不允许进行明细编辑项信息的删除，请检查!!");
		// 明细编辑项目和表名的映射...
		Map<String, TemplateItemEntity> sourceMappingItems = sourceTemplateItems.stream()
				.collect(Collectors.toMap(TemplateItemEntity::getTableName, item -> item));
		if (targetTemplateItems != null && !targetTemplateItems.isEmpty()) {
			for (TemplateItemEntity targetItem : targetTemplateItems) {
				String tableName = targetItem.getTableName();
				// A null source item means the item is new, and compareItems then queues its
				// CREATE TABLE.
				TemplateItemEntity sourceItem = sourceMappingItems.get(tableName);
				// 比较明细编辑项目
				compareItems(tableName, sourceItem, targetItem, itemAlterTableSqls, mappingTableUpgradeSqls, oneToManySqls);
			}
		}

		// All validation has finished by this point, so a rejected change throws before any
		// statement runs. Order: main-table alters, item alters, group alters, new group tables,
		// new item tables, then mapping tables.
		for (String mainTableUpgradeSql : mainTableUpgradeSqls) {
			Query sqlQuery = entityManager.createNativeQuery(mainTableUpgradeSql);
			sqlQuery.executeUpdate();
		}
		// Alters for items nested in groups are in groupAlterTableSqls, not in this list.
		for (String itemAlterTableSql : itemAlterTableSqls) {
			Query sqlQuery = entityManager.createNativeQuery(itemAlterTableSql);
			sqlQuery.executeUpdate();
		}
		for (String groupAlterTableSql : groupAlterTableSqls) {
			Query sqlQuery = entityManager.createNativeQuery(groupAlterTableSql);
			sqlQuery.executeUpdate();
		}
		for (String oneToOneSql : oneToOneSqls) {
			Query sqlQuery = entityManager.createNativeQuery(oneToOneSql);
			sqlQuery.executeUpdate();
		}

		for (String oneToManySql : oneToManySqls) {
			Query sqlQuery = entityManager.createNativeQuery(oneToManySql);
			sqlQuery.executeUpdate();
		}
		// Mapping tables run last because their foreign keys may reference tables created by the
		// loops above.
		for (String mappingTableUpgradeSql : mappingTableUpgradeSqls) {
			Query sqlQuery = entityManager.createNativeQuery(mappingTableUpgradeSql);
			sqlQuery.executeUpdate();
		}
	}

	@Override
	@Transactional
	public void executeNativeSQL(String sql) {
		// Runs any statement as given, with no parameters bound.
		Query sqlQuery = entityManager.createNativeQuery(sql);
		sqlQuery.executeUpdate();
	}

	@Override
	public List<?> executeQuerySql(String querySql) {
		// Returns the raw result rows of the native query, in whatever shape the persistence
		// provider gives for native results.
		Query query = entityManager.createNativeQuery(querySql);
		return query.getResultList();
	}

	private void compareGroups(String resouceTableName, TemplateGroupEntity sourceGroup, TemplateGroupEntity targetGroup,
			List<String> groupAlterTableSqls, List<String> manyToManyMappingSqls, List<String> oneToOneSqls,
			List<String> oneToManySqls) {
		// The loop in upgradeTable always passes a non-null target, so this check never fails from
		// that caller.
		Validate.notNull(targetGroup, "不支持对一个已有分组信息进行删除，请检查主表【%s】下的分组设定", resouceTableName);
		if (sourceGroup == null) {
			// A group absent from the source is created in full, including its nested items,
			// instead of being compared.
			createGroups(Sets.newHashSet(targetGroup), manyToManyMappingSqls, oneToOneSqls, oneToManySqls);
			return;
		}

		// 获得原分组表单的属性和关联集合
		Set<TemplatePropertyEntity> sourceProperties = sourceGroup.getProperties();
		if (sourceProperties == null) {
			sourceProperties = Sets.newHashSet();
		}
		Set<TemplateRelationEntity> sourceRelations = sourceGroup.getRelations();
		if (sourceRelations == null) {
			sourceRelations = Sets.newHashSet();
		}
		// 获得目标分组表单的属性和关联集合
		Set<TemplatePropertyEntity> targetProperties = targetGroup.getProperties();
		if (targetProperties == null) {
			targetProperties = Sets.newHashSet();
		}
		Set<TemplateRelationEntity> targetRelations = targetGroup.getRelations();
		if (targetRelations == null) {
			targetRelations = Sets.newHashSet();
		}
		// The group's table name serves as resouceTableName, so the generated alters target the
		// group's own table.
		compareProperties(resouceTableName, sourceProperties, targetProperties, groupAlterTableSqls);
		compareRelations(resouceTableName, sourceRelations, targetRelations, groupAlterTableSqls, manyToManyMappingSqls);

		Set<TemplateItemEntity> sourceItems = sourceGroup.getItemRelations();
		Set<TemplateItemEntity> targetItems = targetGroup.getItemRelations();
		// With no items on either side there is nothing more to compare.
		if ((sourceItems == null || sourceItems.isEmpty()) && (targetItems == null || targetItems.isEmpty())) {
			return;
		}
		if (sourceItems == null) {
			sourceItems = Sets.newHashSet();
		}
		if (targetItems == null) {
			targetItems = Sets.newHashSet();
		}

		Set<String> sourceTableNameItems = sourceItems.stream().map(TemplateItemEntity::getTableName)
				.collect(Collectors.toSet());
		Set<String> targetTableNameItems = targetItems.stream().map(TemplateItemEntity::getTableName)
				.collect(Collectors.toSet());
		// Items under a group are add-only too: any source item table name missing from the target
		// throws.
		Validate.isTrue(Sets.difference(sourceTableNameItems, targetTableNameItems).isEmpty(),
				"不允许对分组下的明细编辑项进行删除操作，请检查数据表【%s】下的明细编辑项设定", resouceTableName);

		Map<String, TemplateItemEntity> sourceMappingItems = sourceItems.stream()
				.collect(Collectors.toMap(TemplateItemEntity::getTableName, item -> item));
		for (TemplateItemEntity targetItem : targetItems) {
			String tableName = targetItem.getTableName();
			TemplateItemEntity sourceItem = sourceMappingItems.get(tableName);
			// Alters for items nested in a group go into the group alter list and run after the
			// top-level item alters.
			compareItems(tableName, sourceItem, targetItem, groupAlterTableSqls, manyToManyMappingSqls, oneToManySqls);
		}
	}

	/**
	 * 比较明细编辑项，源明细编辑项不存在时直接创建
	 * @param resouceTableName
	 * @param sourceItem
	 * @param targetItem
	 * @param alterTablesSqls
	 * @param manyToManyMappingSqls
	 * @param oneToManySqls
	 */
	private void compareItems(String resouceTableName, TemplateItemEntity sourceItem, TemplateItemEntity targetItem,
			List<String> alterTablesSqls, List<String> manyToManyMappingSqls, List<String> oneToManySqls) {
		// A new item is created in full instead of being compared.
		if (sourceItem == null) {
			createItems(Sets.newHashSet(targetItem), manyToManyMappingSqls, oneToManySqls);
			return;
		}

		// 获得源表明细编辑项的普通属性和关联属性
		Set<TemplatePropertyEntity> sourceProperties = sourceItem.getProperties();
		// sourceProperties and targetProperties are not replaced when null, and compareProperties
		// streams both, so an existing item needs non-null property sets on both sides.
		Set<TemplateRelationEntity> sourceRelations = sourceItem.getRelations();
		if (sourceRelations == null) {
			sourceRelations = Sets.newHashSet();
		}

		// 获得目标表明细编辑项的普通属性和关联属性
		Set<TemplatePropertyEntity> targetProperties = targetItem.getProperties();
		Set<TemplateRelationEntity> targetRelations = targetItem.getRelations();
		if (targetRelations == null) {
			targetRelations = Sets.newHashSet();
		}
		compareProperties(resouceTableName, sourceProperties, targetProperties, alterTablesSqls);
		compareRelations(resouceTableName, sourceRelations, targetRelations, alterTablesSqls, manyToManyMappingSqls);

	}

	private void compareProperties(String resouceTableName, Set<TemplatePropertyEntity> sourceProperties,
			Set<TemplatePropertyEntity> targetProperties, List<String> alterTablesSqls) {
		// The table name is embedded in every alter statement built below, so it is checked once
		// up front.
		Validate.notBlank(resouceTableName, "错误的数据表名信息，请检查!!");
		Set<String> targetPropertyDbNames = targetProperties.stream().map(TemplatePropertyEntity::getPropertyDbName)
				.collect(Collectors.toSet());
		// 获得源表的所有一般属性字段
		Set<String> sourcePropertyDbNames = sourceProperties.stream().map(TemplatePropertyEntity::getPropertyDbName)
				.collect(Collectors.toSet());
		// Every source column must still exist in the target; this also guarantees every lookup in
		// targetPropertiesMapping below finds a match. Duplicate db names in the target make the
		// following toMap throw IllegalStateException.
		Validate.isTrue(Sets.difference(sourcePropertyDbNames, targetPropertyDbNames).isEmpty(),
				"在调整分组表【%s】时，不允许删除已有的一般属性,请检查!!", resouceTableName);

		Map<String, TemplatePropertyEntity> targetPropertiesMapping = targetProperties.stream()
				.collect(Collectors.toMap(TemplatePropertyEntity::getPropertyDbName, item -> item));
		// 获得所有String类型的属性
		List<TemplatePropertyEntity> sourceStringProperties = sourceProperties.stream()
				.filter(item -> StringUtils.equals(item.getPropertyClassName(), "java.lang.String"))
				.collect(Collectors.toList());
		// 循环判断String字段的长度是否足够
		for (TemplatePropertyEntity sourceStringProperty : sourceStringProperties) {
			// Both lengths fall back to 255 when missing, matching the default used when the
			// column was created.
			Integer sourceMaxLen = sourceStringProperty.getMaxLen();
			if (sourceMaxLen == null) {
				sourceMaxLen = 255;
			}
			String propertyDbName = sourceStringProperty.getPropertyDbName();
			TemplatePropertyEntity targetTemplateProperty = targetPropertiesMapping.get(propertyDbName);
			Integer targetMaxLen = targetTemplateProperty.getMaxLen();
			if (targetMaxLen == null) {
				targetMaxLen = 255;
			}
			// String columns may only keep or grow their length; a shorter target length throws.
			Validate.isTrue(sourceMaxLen <= targetMaxLen, "在验证%s[%s]属性时，发现错误的长度变化，请检查", propertyDbName,
					resouceTableName);

			// Source length null (255) and target 500 on a NOT NULL column gives "alter table `t`
			// modify column `name` varchar(500) not null;"; the not null suffix keeps MODIFY from
			// dropping the constraint.
			if (targetMaxLen > sourceMaxLen) {
				// 说明原字段的长度太小，需要调整。
				String alterSql = String.format("alter table %s modify column %s varchar(%d)%s;", quoteIdentifier(resouceTableName),
						quoteIdentifier(propertyDbName), targetMaxLen, sourceStringProperty.getNullable() ? "" : " not null");
				alterTablesSqls.add(alterSql);
			}
		}

		// 对原来不能为空的字段进行确认，只允许将其调整为可以为空
		List<TemplatePropertyEntity> sourceNotNullProperties = sourceProperties.stream()
				.collect(Collectors.toList());
		// Every source column is visited, and the one change made here is relaxing a column to
		// NULL. getNullable() must be non-null on every source property, and on its target match.
		for (TemplatePropertyEntity sourceNotNullProperty : sourceNotNullProperties) {

			String propertyDbName = sourceNotNullProperty.getPropertyDbName();
			boolean sourceNullable = sourceNotNullProperty.getNullable();
			TemplatePropertyEntity targetTemplateProperty = targetPropertiesMapping.get(propertyDbName);
			boolean targetNullable = targetTemplateProperty.getNullable();

			String sourcePropertyClassName = sourceNotNullProperty.getPropertyClassName();
			String targetPropertyClassName = targetTemplateProperty.getPropertyClassName();
			// The class name, and with it the column type, must stay the same; any change throws.
			Validate.isTrue(StringUtils.equals(sourcePropertyClassName, targetPropertyClassName),
					"数据表的字段类型不允许修改，请检查%s【%s】", propertyDbName, resouceTableName);

			// The target length is used so that, when the length also grew, this second MODIFY
			// keeps the new size: source varchar(100) NOT NULL and target 200 nullable first emit
			// varchar(200) not null, then "varchar (200) null".
			Integer maxlen = targetTemplateProperty.getMaxLen();
			if (maxlen == null) {
				maxlen = 255;
			}
			String dbType = classTypeMapping.get(sourcePropertyClassName);

			// 原来null,现在not null
			Validate.isTrue(!(sourceNullable && !targetNullable), "为null的字段，不能修改为not null，请检查%s[%s]", propertyDbName,
					resouceTableName);
			// 原来not null,现在为null
			if (!sourceNullable && targetNullable) {
				// Only a NOT NULL to nullable change is emitted; null to NOT NULL was rejected
				// just above, and unchanged columns emit nothing.
				String alterSql = null;
				if (StringUtils.equals(dbType, "varchar")) {
					alterSql = String.format("alter table %s modify column %s %s (%d) null ;", quoteIdentifier(resouceTableName),
							quoteIdentifier(propertyDbName), dbType, maxlen);
				} else {
					alterSql = String.format("alter table %s modify column %s %s null ;", quoteIdentifier(resouceTableName),
							quoteIdentifier(propertyDbName), dbType);
				}
				alterTablesSqls.add(alterSql);
			}

		}

		// 找出目标表结构中比原表结构多出来的字段,因为原表不能修改或删除已有属性
		Sets.SetView<String> diffTargetPropertyDbNames = Sets.difference(targetPropertyDbNames, sourcePropertyDbNames);
		// Columns present only in the target are added to the existing table.
		for (String diffTargetPropertyDbName : diffTargetPropertyDbNames) {

			TemplatePropertyEntity targetProperty = targetPropertiesMapping.get(diffTargetPropertyDbName);
			String targetPropertyClassName = targetProperty.getPropertyClassName();
			String propertyDbName = targetProperty.getPropertyDbName();
			Integer maxlen = targetProperty.getMaxLen();
			if (maxlen == null) {
				maxlen = 255;
			}
			String dbType = classTypeMapping.get(targetPropertyClassName);
			String alterSql = null;
			// New columns are always added as null regardless of the target's nullable flag, so
			// rows already in the table need no value for them.
			if (StringUtils.equals(dbType, "varchar")) {
				alterSql = String.format("alter table %s add %s %s (%d) null ;", quoteIdentifier(resouceTableName),
						quoteIdentifier(propertyDbName), dbType, maxlen);
			} else {
				alterSql = String.format("alter table %s add %s %s null ;", quoteIdentifier(resouceTableName),
						quoteIdentifier(propertyDbName), dbType);
			}
			alterTablesSqls.add(alterSql);
		}

	}

	private void compareRelations(String resouceTableName, Set<TemplateRelationEntity> sourceRelations,
			Set<TemplateRelationEntity> targetRelations, List<String> alterTablesSqls, List<String> mappingTableSqls) {
		// Nothing to do when both sides have no relations.
		if ((sourceRelations == null || sourceRelations.isEmpty())
				&& (targetRelations == null || targetRelations.isEmpty())) {
			return;
		}

		// Relations existing before but absent now count as removal and are rejected.
		if ((sourceRelations != null && !sourceRelations.isEmpty())
				&& (targetRelations == null || targetRelations.isEmpty())) {
			throw new IllegalArgumentException(String.format("不支持对关联属性进行删除，请检查数据表【%s】中的关联属性设定!!", resouceTableName));
		}

		// 找出目标关联属性中的名字和源表关联属性中不同的值
		Set<String> targetRelationNames = targetRelations.stream().map(TemplateRelationEntity::getPropertyName)
				.collect(Collectors.toSet());
		// Relations are matched by propertyName only, so one that keeps its name produces no
		// statements even if its type or target table differs.
		Set<String> sourceRelationNames = sourceRelations.stream().map(TemplateRelationEntity::getPropertyName)
				.collect(Collectors.toSet());
		Sets.SetView<String> targetDiddRelations = Sets.difference(targetRelationNames, sourceRelationNames);
		Sets.SetView<String> sourceDiddRelations = Sets.difference(sourceRelationNames, targetRelationNames);
		Validate.isTrue(sourceDiddRelations.isEmpty(), "进行关联属性修改时，只能新增关联信息，不能删除或更改已有的关联，请检查数据表【%s】",
				resouceTableName);
		// Only newly named relations generate statements; when none are new the method ends here.
		if (targetDiddRelations.isEmpty()) {
			return;
		}
		List<TemplateRelationEntity> diffManyToOneRelations = targetRelations.stream()
				.filter(item -> targetDiddRelations.contains(item.getPropertyName())
						&& StringUtils.equals(item.getRelationType(), "ManyToOne"))
				.collect(Collectors.toList());
		// 构建ManyToOne关联关系
		if (diffManyToOneRelations != null) {
			// Each new ManyToOne relation yields two statements: add the nullable column, then add
			// its foreign key.
			for (TemplateRelationEntity diffRelation : diffManyToOneRelations) {
				String propertyClassName = diffRelation.getPropertyClassName();
				if (StringUtils.isBlank(propertyClassName)) {
					propertyClassName = "java.lang.String";
				}
				String dbType = classTypeMapping.get(propertyClassName);

				String propertyDbName = diffRelation.getPropertyDbName();
				Integer maxlen = 255;
				String targetTableName = diffRelation.getTargetTableName();
				Validate.notBlank(targetTableName, "字段%s【%s】的目标数据表不能为空，请检查", propertyDbName, resouceTableName);

				String propertyAlterPropertySql = null;
				// The length is chosen by class name: String (also the default when blank) gets
				// varchar(255), any other class gets its mapped type without a length.
				if (StringUtils.equals(propertyClassName, "java.lang.String")) {
					propertyAlterPropertySql = String.format(" alter table %s add %s %s (%d) null;", quoteIdentifier(resouceTableName),
							quoteIdentifier(propertyDbName), dbType, maxlen);
				} else {
					propertyAlterPropertySql = String.format(" alter table %s add %s %s null;", quoteIdentifier(resouceTableName),
							quoteIdentifier(propertyDbName), dbType);
				}
				alterTablesSqls.add(propertyAlterPropertySql);
				// Unlike the random names used at creation, this name is derived from the table
				// and column: table "order" with column "customer" gives "FK_order_customer".
				String fkName = String.format("FK_%s_%s", resouceTableName, propertyDbName);
				String propertyAlterUkSql = String.format(
						"alter table %s add constraint %s foreign key (%s) references %s (`id`);", quoteIdentifier(resouceTableName),
						quoteIdentifier(fkName), quoteIdentifier(propertyDbName), quoteIdentifier(targetTableName));
				alterTablesSqls.add(propertyAlterUkSql);
			}
		}

		// New ManyToMany relations become new mapping tables, queued in the mapping list that runs
		// last.
		Set<TemplateRelationEntity> diffManyToManyRelations = targetRelations.stream()
				.filter(item -> targetDiddRelations.contains(item.getPropertyName())
						&& StringUtils.equals(item.getRelationType(), "ManyToMany"))
				.collect(Collectors.toSet());
		if (!(diffManyToManyRelations == null || diffManyToManyRelations.isEmpty())) {
			createManyToManyRelations(resouceTableName, diffManyToManyRelations, mappingTableSqls);
		}
	}

}
