/*
 * Builds the outer select that limits which columns of a view's query a user may see, from the
 * view's column-permission entries. buildSQLAuthVertical groups the entries by authType and calls
 * processAuths for each group. processAuths checks each entry against the caller's preset values
 * and writes the allowed field names into verticalDispalyFields under that type. processUnion
 * merges those per-type sets into DISPLAY_FIELDS. The field names are then joined into RESULT_SQL.
 * The shared map is read for VERTICAL_PRESETS and written for DISPLAY_FIELDS and RESULT_SQL.
 */
package com.torvevio.platform.core.service.dataview.analysis;

import com.torvevio.platform.core.common.enums.SQLCorrelationEnum;
import com.torvevio.platform.core.entity.DataViewAuthVerticalEntity;
import com.torvevio.platform.core.entity.DataViewAuthVerticalRelationEntity;
import com.torvevio.platform.core.entity.DataViewFieldEntity;
import com.torvevio.platform.core.entity.UuidEntity;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.rbac.server.vo.UserGroupVo;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.util.CollectionUtils;

/**
 * 纵向权限分析
 * 对获取到的纵向权限进行分析并处理组合出对应的最终SQL，再转入数据库库操作
 * 目前权限分析支持人、角色、岗位、群组以及组织机构的纵向权限，并且可以转入任意多个纵向权限
 * 最终只返回一个纵向权限分析结果给数据库
 */
class SQLAuthVerticalAnalysis {

	private SQLAuthVerticalAnalysis() {
	}

	/**
	 * 权限分析，各权限SQL进行整体组合
	 *
	 * @param auths     权限集合
	 * @param sql       组合好的sql
	 * @param map       公共参数
	 * @param allFileds 某个视图的所有字段
	 */
	static void buildSQLAuthVertical(Set<DataViewAuthVerticalEntity> auths, String sql, Map<SQLCorrelationEnum, Object> map, Set<DataViewFieldEntity> allFileds) {
		if (map == null) {
			map = new HashMap<>();
		}
		//如果没有配置纵向权限，则置返回*
		if (CollectionUtils.isEmpty(auths)) {
			// With no permission entries every column is selected. The trailing "where 1=1 " lets
			// later steps append " and s01y01s01.field ..." fragments without checking whether a
			// where clause already exists.
			map.put(SQLCorrelationEnum.RESULT_SQL, String.format("select %s from (%s) %s where 1=1 ", "*", sql, "s01y01s01"));
			return;
		}
		Set<String> finalFieldNames = new HashSet<>();
		// Keyed by authType. Types 1, 3 and 5 hold a single value compared through toString, type
		// 2 holds a set of RoleVo, and type 4 holds a set of UserGroupVo.
		Map<Integer, Object> presets = (Map) map.get(SQLCorrelationEnum.VERTICAL_PRESETS);
		//存放各个权限中的显示字段集合
		Map<Integer, Set<String>> verticalDispalyFields = new HashMap<>();
		// Types run in ascending order from 1 to AUTH_TYPE_COUNT. Entries whose authType lies
		// outside that range are never processed.
		for (int i = 1; i <= SQLAnalysis.AUTH_TYPE_COUNT; i++) {
			Integer authType = i;
			Set<DataViewAuthVerticalEntity> sameAuths = auths.stream().filter(e -> authType.compareTo(e.getAuthType()) == 0).collect(Collectors.toSet());
			if (!CollectionUtils.isEmpty(sameAuths)) {
				processAuths(sameAuths, presets, i, finalFieldNames, verticalDispalyFields, allFileds);
			}
		}
		// Must run after the loop, because it reads the per-type sets that processAuths has
		// filled.
		processUnion(verticalDispalyFields, map);
		Set<String> displayFields = (HashSet) map.get(SQLCorrelationEnum.DISPLAY_FIELDS);
		// HashSet order is unspecified, so column order can differ between calls. For example,
		// {name, age} gives "select name,age from (...) s01y01s01 where 1=1 ".
		String verticalFields = String.join(",", displayFields);
		map.put(SQLCorrelationEnum.RESULT_SQL, String.format("select %s from (%s) %s where 1=1 ", verticalFields, sql, "s01y01s01"));
	}

	private static void processUnion(Map<Integer, Set<String>> verticalDispalyFields, Map<SQLCorrelationEnum, Object> map) {
		// Keys 1 to 5 are read directly, and a type with no entries counts as an empty set. The
		// result is the plain union of all five sets. For example, user {a}, role {b} and org
		// {a,c} give {a,b,c}.
		Set<String> userSets = verticalDispalyFields.get(1) == null ? new HashSet<>() : verticalDispalyFields.get(1);
		Set<String> roleSets = verticalDispalyFields.get(2) == null ? new HashSet<>() : verticalDispalyFields.get(2);
		Set<String> positionSets = verticalDispalyFields.get(3) == null ? new HashSet<>() : verticalDispalyFields.get(3);
		Set<String> groupSets = verticalDispalyFields.get(4) == null ? new HashSet<>() : verticalDispalyFields.get(4);
		Set<String> orgSets = verticalDispalyFields.get(5) == null ? new HashSet<>() : verticalDispalyFields.get(5);
		Sets.SetView<String> roleAndUser = Sets.union(roleSets, userSets);
		Sets.SetView<String> positionAndGroup = Sets.union(positionSets, groupSets);
		// copyInto turns each live view into a concrete HashSet before the next union and before
		// the result is stored in the map.
		Sets.SetView<String> merged = Sets.union(roleAndUser.copyInto(new HashSet<String>()), positionAndGroup.copyInto(new HashSet<String>()));
		Sets.SetView<String> withOrg = Sets.union(orgSets, merged.copyInto(new HashSet<String>()));
		map.put(SQLCorrelationEnum.DISPLAY_FIELDS, withOrg.copyInto(new HashSet<String>()));
	}

	/**
	 * finalFieldNames is the same set for every authType in one buildSQLAuthVertical call, so
	 * names added for earlier types are still present when later types are stored.
	 */
	private static void processAuths(Set<DataViewAuthVerticalEntity> sameAuths, Map<Integer, Object> presets, Integer index, Set<String> finalFieldNames, Map<Integer, Set<String>> verticalDispalyFields, Set<DataViewFieldEntity> allFileds) {
		for (DataViewAuthVerticalEntity e : sameAuths) {
			//authType，权限类型：1:人,2:角色,3:岗位,4:群组,5:组织机构
			//验证是否配置了纵向权限
			Set<DataViewFieldEntity> displayFields = e.getDisplayFields();
			// Validate.notNull throws NullPointerException and Validate.isTrue throws
			// IllegalArgumentException, so a badly configured entry aborts the whole build.
			Validate.notNull(displayFields, "显示字段不能为空！！");
			Validate.isTrue(!CollectionUtils.isEmpty(displayFields), "纵向权限中没有指定显示字段信息，请检查!!");
			Set<DataViewAuthVerticalRelationEntity> relations = e.getAuthRelations();
			//验证是否配置了关联的权限ID
			Validate.notNull(relations, "权限领域不能为空！！");
			Validate.isTrue(!CollectionUtils.isEmpty(relations), "纵向权限中没有指定权限领域信息，请检查!!");
			//组装参数
			Object preset = presets.get(index);
			// A missing preset for a type that has entries is treated as a configuration error,
			// not as "no match".
			Validate.isTrue(preset != null, "纵向权限处理时，没有获取到当前预制信息！！");
			switch (index) {
				case 1:// 人
				case 3:// 岗位
				case 5:// 组织机构
					// The entry's fields are granted when any relation's authRelationIds string
					// equals the preset's text exactly.
					Boolean hasMatch = relations.stream().anyMatch(x -> StringUtils.equals(x.getAuthRelationIds(), preset.toString()));
					if (hasMatch) {
						finalFieldNames.addAll(displayFields.stream().map(x -> {
							return x.getFieldName();
						}).collect(Collectors.toSet()));
					}
					break;
				case 2:// 角色
					Set<RoleVo> roles = (HashSet) preset;
					// Role ids are matched against each relation entity's own id, not against
					// authRelationIds as in types 1, 3 and 5.
					Set<String> roleStrs = roles.stream().map(RoleVo::getId).collect(Collectors.toSet());
					Set<String> relationStrs = relations.stream().map(UuidEntity::getId).collect(Collectors.toSet());
					Sets.SetView<String> roleSets = Sets.intersection(roleStrs, relationStrs);
					// Like types 1, 3 and 5, the fields are added only when some of the role ids
					// occur among the relation ids.
					Boolean noRoleMatch = CollectionUtils.isEmpty(roleSets);
					if (!noRoleMatch) {
						finalFieldNames.addAll(displayFields.stream().map(x -> {
							return x.getFieldName();
						}).collect(Collectors.toSet()));
					}
					break;
				case 4:// 群组
					Set<UserGroupVo> groups = (HashSet) preset;
					Set<String> groupStrs = groups.stream().map(UserGroupVo::getId).collect(Collectors.toSet());
					Set<String> grelationStrs = relations.stream().map(UuidEntity::getId).collect(Collectors.toSet());
					Sets.SetView<String> groupSets = Sets.intersection(groupStrs, grelationStrs);
					// Groups follow the same rule as roles: fields are added only when some
					// group id occurs among the relation ids.
					Boolean noGroupMatch = CollectionUtils.isEmpty(groupSets);
					if (!noGroupMatch) {
						finalFieldNames.addAll(displayFields.stream().map(x -> {
							return x.getFieldName();
						}).collect(Collectors.toSet()));
					}
					break;
			}
		}
		// When nothing matched, the type falls back to every field of the view. For example, a
		// user whose roles appear in no relation still sees all columns for that type. Only this
		// type's stored entry is replaced, not the shared set.
		if (CollectionUtils.isEmpty(finalFieldNames)) {
			finalFieldNames = allFileds.stream().map(DataViewFieldEntity::getFieldName).collect(Collectors.toSet());
		}
		verticalDispalyFields.put(index, finalFieldNames);
	}

}
