/*
 * Keeps a static in-memory registry of service method descriptors keyed by name, and answers
 * data-authority questions about them for the current user. `create` fills the registry, and
 * `findByConditions` pages through it, attaching each method's data-authority entries. The
 * analysis methods evaluate horizontal presets and vertical (field-visibility) rules, and
 * administrators skip evaluation entirely. `findFieldsByServicableNameAndAuthCode` needs the name
 * to be registered first, then maps matched display fields onto the properties of the returned
 * model. Per-request authority info is read back from request attributes under `DATA_AUTH_KEY`.
 */
package com.torvevio.platform.core.service.serviceable.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.common.enums.SqlOperatorEnum;
import com.torvevio.platform.core.entity.dauth.DataAuthEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthVerticalEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthVerticalRelationEntity;
import com.torvevio.platform.core.service.NebulaStaticPersistentService;
import com.torvevio.platform.core.service.dauth.DataAuthPrefabricateEntityService;
import com.torvevio.platform.core.service.dauth.DataAuthService;
import com.torvevio.platform.core.service.dauth.internal.DataAuthPreAuthDecisionService;
import com.torvevio.platform.core.service.serviceable.ServicableDataAuthService;
import com.torvevio.platform.core.service.serviceable.dauth.ServicableDataAuthInfo;
import com.torvevio.platform.core.service.serviceable.dauth.ServicableDataAuthInfo.HorizontalAuth;
import com.torvevio.platform.core.service.serviceable.dauth.ServicableDataAuthInfo.VerticalAuth;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentProperty;
import com.torvevio.platform.user.common.vo.UserVo;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

@Service
public class ServicableDataAuthServiceImpl implements ServicableDataAuthService {
	/**
	 * 该常量值即标识在请求线程上存储该ServicableDataAuthInfo对象的key
	 */
	protected static final String DATA_AUTH_KEY = "servicableDataAuth";

	/**
	 * Static, so every instance of this service shares one registry; the concurrent map allows
	 * registration and lookup from different threads.
	 */
	private static Map<String, ServicableMethodInfo> caches = new ConcurrentHashMap<>();

	@Autowired
	private DataAuthService dataAuthService;
	@Autowired
	private DataAuthPrefabricateEntityService dataAuthPrefabricateEntityService;
	@Autowired
	private DataAuthPreAuthDecisionService dataAuthPreAuthDecisionService;
	@Autowired
	private NebulaStaticPersistentService nebulaStaticPersistentService;

	@Override
	public void create(ServicableMethodInfo servicableMethodInfo) {
		Validate.notNull(servicableMethodInfo, "将要缓存的服务源信息，不能为空!!");
		Validate.notBlank(servicableMethodInfo.getName(), "将要缓存的服务源信息，必须有为一个name信息");
		// Registering a name that already exists replaces the earlier descriptor.
		caches.put(servicableMethodInfo.getName(), servicableMethodInfo);
	}

	@Override
	public Page<JSONObject> findByConditions(Pageable pageable, String name, String description) {
		Collection<ServicableMethodInfo> servicableDataAuthInfos = caches.values();
		// A blank name or description filter matches everything; otherwise it does a
		// case-sensitive substring match.
		List<ServicableMethodInfo> dataAuthMethods = servicableDataAuthInfos.stream()
				.filter(item -> StringUtils.isNotBlank(name) ? StringUtils.contains(item.getName(), name) : true)
				.filter(item -> StringUtils.isNotBlank(description)
						? StringUtils.contains(item.getDescription(), description)
						: true)
				.collect(Collectors.toList());
		// The total is counted before paging, so the `Page` reports all matches, not just the
		// current slice.
		long totalNum = dataAuthMethods.size();
		// Sorting by name gives stable pages; with page size 10 and page number 2, it skips 20 and
		// keeps items 21 to 30.
		List<ServicableMethodInfo> resultMethods = dataAuthMethods.stream()
				.sorted(Comparator.comparing(ServicableMethodInfo::getName))
				.skip(pageable.getPageSize() * pageable.getPageNumber())
				.limit(pageable.getPageSize())
				.collect(Collectors.toList());
		List<JSONObject> results = this.buildResults(resultMethods);
		return new PageImpl<>(results, pageable, totalNum);
	}

	@Override
	public ServicableDataAuthInfo fetchServicableDataAuthInfo() {
		RequestAttributes attributes = RequestContextHolder.currentRequestAttributes();
		// Spring's `currentRequestAttributes` throws `IllegalStateException` when no request is
		// bound to the thread; a missing attribute yields null.
		return (ServicableDataAuthInfo) attributes.getAttribute(DATA_AUTH_KEY, Integer.MAX_VALUE);
	}

	private List<JSONObject> buildResults(List<ServicableMethodInfo> servicableMethodInfos) {
		List<JSONObject> results = new ArrayList<>();
		servicableMethodInfos.forEach(item -> {
			JSONObject jsonitem = this.findDetailJson(item);
			results.add(jsonitem);
		});
		return results;
	}

	/**
	 * Builds a tree node: the method is the parent, and each data-authority entity registered
	 * under its name becomes a child typed "auth".
	 */
	private JSONObject findDetailJson(ServicableMethodInfo servicableMethodInfo) {
		JSONObject jsonitem = new JSONObject();
		jsonitem.put("id", servicableMethodInfo.getName());
		jsonitem.put("name", servicableMethodInfo.getName());
		jsonitem.put("description", servicableMethodInfo.getDescription());
		jsonitem.put("simpleMethodName", servicableMethodInfo.getSimpleMethodName());
		jsonitem.put("interfaceName", servicableMethodInfo.getInterfaceName());
		jsonitem.put("returnCollection", servicableMethodInfo.isReturnCollection());
		// The descriptor must carry a return class, or this line throws `NullPointerException`.
		jsonitem.put("returnClass", servicableMethodInfo.getReturnClass().getName());
		JSONArray jsonArray = new JSONArray();
		Set<DataAuthEntity> dataAuths = dataAuthService.findByServiceableName(servicableMethodInfo.getName());
		for (DataAuthEntity e : dataAuths) {
			JSONObject json = new JSONObject();
			json.put("id", e.getId());
			json.put("code", e.getCode());
			json.put("name", e.getName());
			json.put("projectName", e.getProjectName());
			json.put("type", "auth");
			json.put("title", e.getName());
			jsonArray.add(json);
		}
		jsonitem.put("children", jsonArray);
		return jsonitem;
	}

	@Override
	public Map<HorizontalAuth, Object> analysisPrefabricateHorizontal(ServicableDataAuthInfo info) {
		// A null info and an admin role both produce an empty map, meaning no horizontal
		// restriction values.
		if (info == null) {
			return Maps.newHashMap();
		}
		if (info.getHasAdminRole()) {
			return Maps.newHashMap();
		}
		Map<HorizontalAuth, Object> results = Maps.newHashMap();
		Set<HorizontalAuth> hauths = info.getHorizontalAuths();
		// 按照组最小的顺序排序，并转换为有序的LinkedHashSet
		hauths = hauths.stream()
				.sorted(Comparator.comparingInt(HorizontalAuth::getSortIndex))
				.collect(Collectors.toCollection(LinkedHashSet::new));
		// Each horizontal auth is paired with the preset value resolved from its parameter key and
		// level; the auth object itself serves as the map key.
		for (HorizontalAuth e : hauths) {
			Object value = dataAuthPrefabricateEntityService.getCurrentPresetValue(
					e.getParamKey(),
					e.getLevel());
			results.put(e, value);
		}
		return results;
	}

	@Override
	public Set<String> analysisPrefabricateVertical(ServicableDataAuthInfo info) {
		if (info == null) {
			return Sets.newHashSet();
		}
		if (info.getHasAdminRole()) {
			return Sets.newHashSet();
		}
		// The user comes from the info object rather than the security context, unlike the field
		// lookup below.
		UserVo user = info.getCurrentUser();
		Set<VerticalAuth> vauths = info.getVerticalAuths();
		// 按照组最小的顺序排序，并转换为有序的LinkedHashSet
		vauths = vauths.stream()
				.sorted(Comparator.comparingInt(VerticalAuth::getSortIndex))
				.collect(Collectors.toCollection(LinkedHashSet::new));
		Set<String> results = Sets.newHashSet();
		for (VerticalAuth e : vauths) {
			Set<String> currentPresetValues = dataAuthPrefabricateEntityService.getCurrentPresetValueInnerType(user,
					e.getAuthType());
			// `Sets.intersection` is a live view of the user's preset values that also appear in
			// the rule's configured values.
			Set<String> existValues = Sets.intersection(currentPresetValues, e.getValue());
			String[] splits = StringUtils.split(e.getDisplayNames(), ",");
			// IN grants the display names when there is any overlap, and NIN grants them when
			// there is none. For example, with IN, presets {a,b} and rule values {b,c} overlap on
			// {b}, so names "x,y" are added. Any other operator adds nothing.
			if ((e.getOprt() == SqlOperatorEnum.IN && !CollectionUtils.isEmpty(existValues))
					|| (e.getOprt() == SqlOperatorEnum.NIN && CollectionUtils.isEmpty(existValues))) {
				results.addAll(Sets.union(results, Arrays.stream(splits).collect(Collectors.toSet())));
			}
		}
		return results;
	}

	@Override
	public JSONArray findFieldsByServicableNameAndAuthCode(String servicableName, String dataAuthCode) {
		// A blank servicable name or auth code returns an empty array before the registry or model
		// is consulted.
		if (StringUtils.isAnyBlank(servicableName, dataAuthCode)) {
			return new JSONArray();
		}
		boolean hasAdmin = this.dataAuthPreAuthDecisionService.hasAdminRole();
		DataAuthEntity dataAuth = null;
		ServicableMethodInfo servicableMethodInfo = caches.get(servicableName);
		// An unregistered servicable name fails here with `NullPointerException` carrying the
		// formatted message.
		Validate.notNull(servicableMethodInfo, "无效的服务源：%s", servicableName);
		PersistentClass persistentClass =
				this.nebulaStaticPersistentService.findByPersistentClass(servicableMethodInfo.getReturnClass().getName());
		Validate.notNull(persistentClass, "未能查询到指定模型信息，请联系管理员");
		// Admins receive every property of the model, because null field names select the
		// full-property branch.
		if (hasAdmin) {
			return this.buildFieldsInfo(new JSONArray(), persistentClass, null);
		}
		// When no pre-rule is decided, `dataAuth` stays null, `results` stays empty, and
		// `buildFieldsInfo` then returns all properties.
		DataAuthPreRuleEntity preRule = this.dataAuthPreAuthDecisionService.decision(dataAuthCode);
		if (preRule != null) {
			dataAuth = this.dataAuthService.findDetailsByServicableNameAndAuthCodeAndPreRule(servicableName, dataAuthCode,
					preRule.getCode());
		}
		Set<String> results = Sets.newHashSet();
		if (dataAuth != null) {
			Set<DataAuthVerticalEntity> vauths = dataAuth.getVerticalAuths();
			// 按照组最小的顺序排序，并转换为有序的LinkedHashSet
			vauths = vauths.stream()
					.sorted(Comparator.comparingInt(DataAuthVerticalEntity::getSortIndex))
					.collect(Collectors.toCollection(LinkedHashSet::new));
			// This repeats the vertical evaluation above, but against persisted entities; rule
			// values come from each relation's `authRelationIds`, and the user comes from
			// `SecurityUtils`.
			for (DataAuthVerticalEntity e : vauths) {
				Set<String> currentPresetValues = this.dataAuthPrefabricateEntityService.getCurrentPresetValueInnerType(
						SecurityUtils.getCurrentUser(),
						e.getAuthType());
				Set<DataAuthVerticalRelationEntity> authRelations = e.getAuthRelations();
				Set<String> existValues = Sets.intersection(currentPresetValues, authRelations.stream()
						.map(DataAuthVerticalRelationEntity::getAuthRelationIds)
						.collect(Collectors.toSet()));
				String[] splits = StringUtils.split(e.getDisplayFields(), ",");
				// `valueOf` throws `IllegalArgumentException` when the stored operator text is not
				// an enum constant name.
				if ((SqlOperatorEnum.valueOf(e.getOprtType()) == SqlOperatorEnum.IN && !CollectionUtils.isEmpty(existValues))
						|| (SqlOperatorEnum.valueOf(e.getOprtType()) == SqlOperatorEnum.NIN && CollectionUtils.isEmpty(
								existValues))) {
					results.addAll(Sets.union(results, Arrays.stream(splits).collect(Collectors.toSet())));
				}
			}
		}
		return this.buildFieldsInfo(new JSONArray(), persistentClass, results);
	}

	/**
	 * Null or empty `fieldNames` lists every model property; otherwise only the named fields are
	 * listed, in the set's own iteration order.
	 */
	private JSONArray buildFieldsInfo(JSONArray jsonArray, PersistentClass persistentClass, Set<String> fieldNames) {
		List<PersistentProperty> properties = persistentClass.getProperties();
		if (CollectionUtils.isEmpty(fieldNames)) {
			for (PersistentProperty p : properties) {
				JSONObject json = new JSONObject();
				json.put("fieldName", p.getPropertyName());
				json.put("chineseDesc", p.getPropertyDesc());
				jsonArray.add(json);
			}
		} else {
			for (String fieldName : fieldNames) {
				JSONObject json = new JSONObject();
				json.put("fieldName", fieldName);
				// The description is taken from the first property whose name equals the field, or
				// an empty string if none does.
				String chineseDesc = properties.stream()
						.filter(e -> StringUtils.equals(e.getPropertyName(), fieldName))
						.map(PersistentProperty::getPropertyDesc)
						.findFirst()
						.orElse("");
				// A field name with no matching property, or one whose description is blank,
				// aborts the whole call with an exception.
				Validate.notBlank(chineseDesc, "未知的字段属性，请检查!");
				json.put("chineseDesc", chineseDesc);
				jsonArray.add(json);
			}

		}
		return jsonArray;
	}
}
