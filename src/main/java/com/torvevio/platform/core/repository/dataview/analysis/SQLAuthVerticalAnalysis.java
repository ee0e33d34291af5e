/*
 * Narrows the columns a data view returns to those the current user may see under vertical
 * data-auth rules, then wraps the SQL in an outer select of just those columns. Each rule names
 * its display fields, an auth type that picks the user's account, roles, main position, groups or
 * orgs, and a set of relation values. A rule grants its fields when the operator test on those two
 * value sets passes. User lookups go through Spring beans and the current security user, and are
 * cached per auth type for one call.
 */
package com.torvevio.platform.core.repository.dataview.analysis;

import com.torvevio.platform.common.util.ApplicationContextUtils;
import com.torvevio.platform.core.common.enums.AuthOperatorEnum;
import com.torvevio.platform.core.entity.DataViewFieldEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthTypeEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthVerticalEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthVerticalRelationEntity;
import com.torvevio.platform.core.service.dataview.model.ExecuteContextModel;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.user.common.service.organization.OrganizationService;
import com.torvevio.platform.user.common.service.position.PositionService;
import com.torvevio.platform.user.common.service.userGroup.UserGroupService;
import com.torvevio.platform.user.common.vo.OrganizationVo;
import com.torvevio.platform.user.common.vo.PositionVo;
import com.torvevio.platform.user.common.vo.UserGroupVo;
import com.torvevio.platform.user.common.vo.UserVo;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;

/**
 * Static helper only; the private constructor blocks instances.
 */
public class SQLAuthVerticalAnalysis {
	private SQLAuthVerticalAnalysis() {}

	/**
	 * Admins, and views with no data auth or no vertical rules, see every field. Column order in
	 * the select follows set iteration, not sortIndex.
	 */
	public static void buildSQLAuthVertical(ExecuteContextModel executeContext) {
		String sqlAlias = executeContext.getWrapperSqlAlias();
		String executeSql = executeContext.getExecuteSql();
		DataAuthEntity auth = executeContext.getDataAuth();
		Set<DataViewFieldEntity> fields = executeContext.getDataViewFields();
		Validate.notEmpty(fields, "数据视图不存在查询字段：%s", executeContext.getExecuteParam().getDataViewCode());
		Set<String> fieldNames = fields.stream().map(DataViewFieldEntity::getFieldName).collect(Collectors.toSet());
		if(!executeContext.isAdmin() && auth != null && !CollectionUtils.isEmpty(auth.getVerticalAuths())) {
			fieldNames = getVerticalField(fields, auth.getVerticalAuths());
		}
		String fieldSql = buildFieldSql(sqlAlias, fieldNames);
		// Example: alias t, fields a and b, and inner SQL S give "select  t.a as a, t.b as b from
		// (S) t where 1=1 ". The where 1=1 gives later steps a where clause to extend.
		String aliasSql = String.format("select %s from (%s) %s where 1=1 ", fieldSql, executeSql, sqlAlias);
		executeContext.setExecuteSql(aliasSql);
	}

	/**
	 * The result is the union of fields granted by each rule, limited to fields the view has.
	 * Example: view fields a, b, c; one rule grants a and x, another is denied; the result is a.
	 * If every rule is denied, all view fields are returned, not none.
	 */
	public static Set<String> getVerticalField(Set<DataViewFieldEntity> fields, Set<DataAuthVerticalEntity> verticals) {
		Validate.notEmpty(fields, "数据视图的字段为空，请检查！！");
		Set<String> fieldNames = fields.stream().map(DataViewFieldEntity::getFieldName).collect(Collectors.toSet());
		if (CollectionUtils.isEmpty(verticals)) {
			// 返回视图所有字段
			return fieldNames;
		}
		Set<String> displayFields = new HashSet<>();
		// Keyed by auth type, so each kind of user lookup runs at most once per call, even when
		// several rules share it.
		Map<Integer, Set<String>> cache = new HashMap<>();
		for (DataAuthVerticalEntity vertical : verticals) {
			displayFields.addAll(getAuthFields(fieldNames, vertical, cache));
		}
		if (CollectionUtils.isEmpty(displayFields)) {
			// 表示对应的所有关联字段都没有权限，则展示全部字段
			return fieldNames;
		}
		// Guava returns a live view backed by both sets, not a copy.
		return Sets.intersection(fieldNames, displayFields);
	}

	/**
	 * Display fields are split on commas without trimming, so "a, b" yields " b", which matches no
	 * view field. Each relation contributes its auth relation ids as one whole string.
	 */
	private static Set<String> getAuthFields(Set<String> fieldNames, DataAuthVerticalEntity vertical,
			Map<Integer, Set<String>> cache) {
		Set<String> verticalFields = Arrays.stream(vertical.getDisplayFields().split(",")).collect(Collectors.toSet());
		Set<DataAuthVerticalRelationEntity> relations = vertical.getAuthRelations();
		Set<String> presetValues = getPresetValues(vertical.getAuthType(), cache);
		Set<String> relationValues = Sets.newHashSet();
		if (!CollectionUtils.isEmpty(relations)) {
			relationValues = relations.stream().map(DataAuthVerticalRelationEntity::getAuthRelationIds)
					.collect(Collectors.toSet());
		}
		Sets.SetView<String> intersection = Sets.intersection(presetValues, relationValues);
		// EQ and IN grant when the user's values share at least one with the relation values. NEQ
		// grants when they share none, including when the user has no values. NIN grants when none
		// are shared and the user has at least one value. Example: user {r1, r2}, relations {r2}:
		// EQ grants, NEQ and NIN do not. Any other operator never grants.
		AuthOperatorEnum verticalAuthOperator = AuthOperatorEnum.valueOf(vertical.getOprtType());
		boolean isAuth = false;
		switch (verticalAuthOperator) {
		case EQ: {
			isAuth = !CollectionUtils.isEmpty(intersection);
			break;
		}
		case NEQ: {
			isAuth = CollectionUtils.isEmpty(intersection);
			break;
		}
		case IN: {
			isAuth = !CollectionUtils.isEmpty(intersection);
			break;
		}
		case NIN: {
			for (String presetValue : presetValues) {
				if (!relationValues.contains(presetValue)) {
					isAuth = true;
					break;
				}
			}
			if (!CollectionUtils.isEmpty(intersection)) {
				isAuth = false;
			}
			break;
		}
		default:
		}
		if (isAuth) {
			return verticalFields;
		} else {
			return Sets.newHashSet();
		}

	}

	/**
	 * Auth type 1 gives the account, 2 role codes, 3 the main position code, 4 user group codes
	 * and 5 org codes; any other type gives an empty set.
	 */
	private static Set<String> getPresetValues(DataAuthTypeEntity authTypeEntity, Map<Integer, Set<String>> cache) {
		Validate.notNull(authTypeEntity, "传入的关联种类不能为空");
		Integer authType = authTypeEntity.getInnerValue();
		if (cache.containsKey(authType)) {
			return cache.get(authType);
		}
		Set<String> presetValues = new HashSet<>();
		ApplicationContext applicationContext = ApplicationContextUtils.getApplicationContext();
		UserVo user = SecurityUtils.getCurrentUser();
		switch (authType) {
		case 1: {
			presetValues.add(user.getAccount());
			break;
		}
		case 2: {
			RoleService roleService = applicationContext.getBean(RoleService.class);
			List<RoleVo> roles = roleService.findAllByUserId(user.getId(), 0);
			if (!CollectionUtils.isEmpty(roles)) {
				presetValues = roles.stream().map(RoleVo::getRoleCode).collect(Collectors.toSet());
			}
			break;
		}
		case 3: {
			PositionService positionService = applicationContext.getBean(PositionService.class);
			PositionVo position = positionService.findMainPositionByUserId(user.getId());
			if (position != null) {
				presetValues.add(position.getCode());
			}
			break;
		}
		case 4: {
			UserGroupService userGroupService = applicationContext.getBean(UserGroupService.class);
			Set<UserGroupVo> groups = userGroupService.findByUserId(user.getId());
			if (!CollectionUtils.isEmpty(groups)) {
				presetValues = groups.stream().map(UserGroupVo::getGroupCode).collect(Collectors.toSet());
			}
			break;
		}
		case 5: {
			OrganizationService organizationService = applicationContext.getBean(OrganizationService.class);
			Set<OrganizationVo> orgs = organizationService.findOrgByUserId(user.getId());
			if (!CollectionUtils.isEmpty(orgs)) {
				presetValues = orgs.stream().map(OrganizationVo::getCode).collect(Collectors.toSet());
			}
			break;
		}
		default:
			break;
		}
		// Empty results are cached too, so a type with no values is not looked up again in this
		// call.
		cache.put(authType, presetValues);
		return presetValues;
	}

	/**
	 * Throws when no column is left, for example when the granted fields and the view's fields do
	 * not overlap.
	 */
	private static String buildFieldSql(String sqlAlias, Set<String> fieldNames) {
		Validate.notEmpty(fieldNames, "没有对应权限（查询字段为空，请检查sql或纵向权限配置）");
		List<String> sqls = new ArrayList<>();
		for (String fieldName : fieldNames) {
			sqls.add(String.format(" %s.%s as %s", sqlAlias, fieldName, fieldName));
		}
		return StringUtils.join(sqls, ",");
	}
}
