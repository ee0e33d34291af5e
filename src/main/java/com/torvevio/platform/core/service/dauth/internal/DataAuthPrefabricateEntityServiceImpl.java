/*
 * Manages configurable preset values for data authorization and resolves them for the current
 * user. Preset definitions are validated, stamped with audit fields and persisted through the
 * repository, and a Groovy script is created or updated alongside a Groovy-type definition. At
 * query time, getCurrentPresetValue either computes a built-in preset from the user's profile,
 * roles, groups, position or organization tree, or passes a custom definition to the executor.
 * getCurrentPresetValueInnerType gathers the codes tied to an authorization kind. Both resolution
 * paths keep their results in Redisson map caches keyed by account, and every write path except
 * create clears the Spring "dataAuthPrefabricate" cache.
 */
package com.torvevio.platform.core.service.dauth.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.common.enums.DataAuthPrefabricateTypeEnum;
import com.torvevio.platform.core.common.enums.InnerPresetValuesEnum;
import com.torvevio.platform.core.entity.DataViewFieldEntity;
import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthPrefabricateEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthTypeEntity;
import com.torvevio.platform.core.repository.dataview.analysis.SQLPresetValueAnalysis;
import com.torvevio.platform.core.repository.dauth.DataAuthPrefabricateRepository;
import com.torvevio.platform.core.repository.dauth.DataAuthPrefabricateRepositoryCustom;
import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.core.service.dataview.DataViewFieldService;
import com.torvevio.platform.core.service.dauth.DataAuthPrefabricateEntityService;
import com.torvevio.platform.core.service.dauth.DataAuthTypeEntityService;
import com.torvevio.platform.core.service.dauth.executor.DataAuthPrefabricateExecutor;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;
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
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service bean; Spring injects every collaborator through a field, so none of them is ready
 * until the bean is wired.
 */
@Service
public class DataAuthPrefabricateEntityServiceImpl implements DataAuthPrefabricateEntityService {

	@Autowired
	private DataAuthPrefabricateRepository dataAuthPrefabricateRepository;

	@Autowired
	private NebulaToolkitService nebulaToolkitService;
	@Autowired
	private DataAuthTypeEntityService dataAuthTypeEntityService;
	@Autowired
	private DataViewFieldService dataViewFieldService;
	@Autowired
	private ScriptService scriptService;
	@Autowired
	private ServicableMethodService servicableMethodService;
	@Autowired
	private ApplicationContext applicationContext;
	/**
	 * Serves the paged and fuzzy-name queries that the plain repository methods here do not cover.
	 */
	@Autowired
	private DataAuthPrefabricateRepositoryCustom dataAuthPrefabricateRepositoryCustom;
	@Autowired
	private RoleService roleService;
	@Autowired
	private PositionService positionService;
	@Autowired
	private UserGroupService userGroupService;
	@Autowired
	private OrganizationService organizationService;
	/**
	 * Runs custom (non-built-in) preset definitions when getCurrentPresetValue finds no matching
	 * built-in key.
	 */
	@Autowired
	private DataAuthPrefabricateExecutor dataAuthPrefabricateExecutor;

	/**
	 * Supplies the two Redisson map caches used by getCacheValue and setCacheValue, one for each
	 * resolution path.
	 */
	@Autowired
	private RedissonClient redissonClient;

	/**
	 * Filled from spring.application.name; fillDatas writes it into projectName, and
	 * findAllOnlyNotDelete filters on it.
	 */
	@Value("${spring.application.name:}")
	private String appName;

	/**
	 * Upserts a batch in one transaction: incoming entities with an id update stored rows, and
	 * those without an id are inserted. Returns the union of both groups, or an empty set for
	 * empty input.
	 */
	@Override
	@Transactional
	@CacheEvict(cacheNames = "dataAuthPrefabricate", allEntries = true)
	public Set<DataAuthPrefabricateEntity> save(Set<DataAuthPrefabricateEntity> entities) {
		if (CollectionUtils.isEmpty(entities)) {
			return Sets.newHashSet();
		}
		// Validation runs before filling, so a bad entity fails before any audit field is touched.
		// Filling must come before the code collection below because blank codes are replaced with
		// random UUIDs here.
		this.validate(entities);
		this.fillDatas(entities);

		final Set<String> keySet = entities.stream().map(DataAuthPrefabricateEntity::getCode).collect(Collectors.toSet());

		// Stored rows are looked up by code, but the comparison below matches them to incoming
		// entities by id.
		List<DataAuthPrefabricateEntity> dbDatas = this.dataAuthPrefabricateRepository.findByCodes(keySet);

		Set<DataAuthPrefabricateEntity> updateDatas = Sets.newHashSet();
		// Only the update output set is kept; the two fresh sets passed alongside it are discarded
		// after the call.
		nebulaToolkitService.collectionDiscrepancy(entities, dbDatas, UuidEntity::getId, Sets.newHashSet(), updateDatas, Sets.newHashSet());

		// The loop below looks up each entry of updateDatas here by id, so it expects every
		// updated row to have an incoming entity with the same id.
		Map<String, DataAuthPrefabricateEntity> frontDatas = entities.stream().filter(e -> StringUtils.isNotBlank(e.getId())).collect(Collectors.toMap(UuidEntity::getId, v -> v));
		for (DataAuthPrefabricateEntity e : updateDatas) {
			DataAuthPrefabricateEntity frontData = frontDatas.get(e.getId());
			// Mode 1 allows one existing row with the same code, which is the row being updated.
			this.validateRepeatability(frontData, 1);
			// Copies only code, implementation class, auth type, name, sort index and status.
			// Other incoming fields, such as dataViewFieldCode or serviceName, are not applied on
			// this batch path.
			e.setCode(frontData.getCode());
			e.setCustomClass(frontData.getCustomClass());
			e.setAuthType(frontData.getAuthType());
			e.setName(frontData.getName());
			e.setSortIndex(frontData.getSortIndex());
			e.setTstatus(frontData.getTstatus());
			this.dataAuthPrefabricateRepository.saveAndFlush(e);
		}

		Set<DataAuthPrefabricateEntity> results = Sets.newHashSet();
		// Entities with a blank id are treated as new. Mode 0 in the check below rejects a code
		// that already exists anywhere.
		Set<DataAuthPrefabricateEntity> needCreate = entities.stream().filter(e -> StringUtils.isBlank(e.getId())).collect(Collectors.toSet());
		for (DataAuthPrefabricateEntity e : needCreate) {
			this.validateRepeatability(e, 0);
			this.dataAuthPrefabricateRepository.saveAndFlush(e);
		}
		results.addAll(needCreate);
		results.addAll(updateDatas);
		return results;
	}

	/**
	 * Resolves the Java type name that a preset source would yield, so callers can record a
	 * definition's data type. The dispatch matches the four source kinds handled in validate.
	 */
	@Override
	public String findDataType(Integer type, String value) {
		Validate.notNull(type, "预制值类型不能为空");
		Validate.notBlank(value, "预制值检查值不能为空");
		DataAuthPrefabricateTypeEnum prefabricateType = DataAuthPrefabricateTypeEnum.valueOfType(type);
		switch (prefabricateType) {
			case IMPLEMENTATION: {
				return this.getImplementationReturnType(value);
			}
			case DATAVIEW: {
				return this.getDataViewReturnType(value);
			}
			case GROOVY: {
				return this.getGroovyReturnType(value);
			}
			case SERVICABL: {
				return this.getServiceReturnType(value);
			}
			default:
				throw new IllegalArgumentException("预制值类型错误，请检查！");
		}

	}

	/**
	 * Splits the value at its last dot. For example, "com.a.Foo.bar" gives class "com.a.Foo" and
	 * method "bar". getDeclaredMethod with no parameter types only finds a zero-argument method
	 * declared on that class itself, not an inherited one.
	 */
	private String getImplementationReturnType(String value) {
		String clz = null;
		String method = null;
		try {
			clz = StringUtils.substringBeforeLast(value, ".");
			method = StringUtils.substringAfterLast(value, ".");
			Class<?> clazz = Class.forName(clz);
			Method m = clazz.getDeclaredMethod(method);
			// Uses the annotated return type, so a generic return type is reported with its type
			// arguments, for example java.util.List<java.lang.String>.
			Type returnType = m.getAnnotatedReturnType().getType();
			return returnType.getTypeName();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(String.format("预制值信息%s类不存在 或 不是类方法全路径信息，请检查！", clz));
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(String.format("预制值信息%s类 %s方法不存在，请检查！", clz, method));
		}
	}

	private String getDataViewReturnType(String value) {
		DataViewFieldEntity dataViewFieldEntity = this.dataViewFieldService.findByCode(value);
		Validate.notNull(dataViewFieldEntity, "数据字段项为空");
		return dataViewFieldEntity.getFieldType();
	}

	/**
	 * Runs the script with the current user and the Spring context bound as "userVo" and "ctx",
	 * and reports the runtime class of the result. Any exception, including the null-result check,
	 * is turned into the same generic script-error message.
	 */
	private String getGroovyReturnType(String value) {
		Map<String, Object> params = new HashMap<>();
		params.put("userVo", SecurityUtils.getCurrentUser());
		params.put("ctx", applicationContext);
		try {
			Object object = this.scriptService.invoke(value, params);
			Validate.notNull(object, "脚本执行无返回结果,请检查");
			return object.getClass().getTypeName();
		} catch (Exception e) {
			throw new IllegalArgumentException("脚本执行错误，请检查脚本内容");
		}
	}

	/**
	 * Reads the declared return class from the registered servicable method's metadata. Nothing is
	 * invoked.
	 */
	private String getServiceReturnType(String value) {
		ServicableMethodInfo servicableMethodInfo = this.servicableMethodService.findDetailsByName(value);
		Validate.notNull(servicableMethodInfo, "服务源数据错误,请检查");
		return servicableMethodInfo.getReturnClass().getTypeName();
	}

	/**
	 * Inserts one definition. The stored auth type replaces the incoming one, so only its code
	 * needs to be set by the caller. This path has no cache eviction, unlike save, update and
	 * delete.
	 */
	@Override
	@Transactional
	public DataAuthPrefabricateEntity create(DataAuthPrefabricateEntity entity, String scriptContent) {
		this.validate(entity);
		// fillDatas must run before the repeatability check, because it sets projectName and may
		// generate the code that the check queries.
		this.fillDatas(entity);
		this.validateRepeatability(entity, 0);
		DataAuthTypeEntity dataAuthTypeEntity = this.dataAuthTypeEntityService.findByCode(entity.getAuthType().getCode());
		Validate.notNull(dataAuthTypeEntity, "关联数据权限类型为空");
		entity.setAuthType(dataAuthTypeEntity);
		DataAuthPrefabricateTypeEnum type = DataAuthPrefabricateTypeEnum.valueOfType(entity.getType());
		if (type == DataAuthPrefabricateTypeEnum.GROOVY) {
			Validate.notBlank(scriptContent, "groovy脚本不能为空");
			ScriptEntity scriptEntity = new ScriptEntity();
			scriptEntity.setLanguage("groovy");
			// Script names are derived from the code. For example, code "abc" gives
			// "dataAuthPrefabricate_abc", so a second script with the same code collides on name.
			String scriptName = "dataAuthPrefabricate_" + entity.getCode();
			scriptEntity.setName(scriptName);
			this.scriptService.create(scriptEntity, scriptContent);
			entity.setScriptName(scriptName);
		}
		return this.dataAuthPrefabricateRepository.saveAndFlush(entity);
	}

	/**
	 * Updates one stored definition in place. Code and type are fixed after creation. Auth type,
	 * sort index and script name are also left at their stored values, because only the fields
	 * copied below change.
	 */
	@Override
	@Transactional
	@CacheEvict(cacheNames = "dataAuthPrefabricate", allEntries = true)
	public DataAuthPrefabricateEntity update(DataAuthPrefabricateEntity entity, String scriptContent) {
		Validate.notNull(entity, "更新业务数据不存在");
		Validate.notBlank(entity.getId(), "更新业务主键不能为空");
		this.validate(entity);

		String account = SecurityUtils.getUserAccount();
		Validate.notBlank(account, "当前操作员不存在，请重新登录！");
		DataAuthPrefabricateEntity exsit = this.dataAuthPrefabricateRepository.findById(entity.getId()).orElse(null);
		Validate.notNull(exsit, "当前操作数据不存在");
		// The stored row is the reference here. A null incoming code or type fails these checks
		// instead of throwing, because equals is called on the stored value.
		Validate.isTrue(exsit.getCode().equals(entity.getCode()), "编码不能修改");
		Validate.isTrue(exsit.getType().equals(entity.getType()), "类型不能修改");

		// The duplicate-name check is scoped by project, so the stored project is used rather than
		// the incoming one.
		entity.setProjectName(exsit.getProjectName());
		this.validateRepeatability(entity, 1);
		exsit.setName(entity.getName());
		exsit.setCustomClass(entity.getCustomClass());
		exsit.setDataType(entity.getDataType());
		exsit.setDataViewFieldCode(entity.getDataViewFieldCode());
		exsit.setServiceName(entity.getServiceName());
		exsit.setTstatus(entity.getTstatus());
		exsit.setRemark(entity.getRemark());
		exsit.setModifyAccount(account);
		exsit.setModifyTime(new Date());

		DataAuthPrefabricateTypeEnum type = DataAuthPrefabricateTypeEnum.valueOfType(entity.getType());
		if (type == DataAuthPrefabricateTypeEnum.GROOVY) {
			Validate.notBlank(scriptContent, "groovy脚本不能为空");
			// The script is found through the name stored on the row, not rebuilt from the code. A
			// Groovy row without an existing script fails here.
			ScriptEntity scriptEntity = this.scriptService.findByName(exsit.getScriptName());
			Validate.notNull(scriptEntity, "脚本数据为空");
			scriptEntity.setLanguage("groovy");
			String scriptName = exsit.getScriptName();
			scriptEntity.setName(scriptName);
			this.scriptService.update(scriptEntity, scriptContent);
		}

		return this.dataAuthPrefabricateRepository.saveAndFlush(exsit);
	}

	/**
	 * Changes only the status and modify audit fields. A null status throws NullPointerException
	 * while being unboxed in the check below, before any lookup.
	 */
	@Override
	@Transactional
	@CacheEvict(cacheNames = "dataAuthPrefabricate", allEntries = true)
	public DataAuthPrefabricateEntity updateStatusById(String id, Integer tstatus) {
		Validate.isTrue(tstatus == 1 || tstatus == 0, "状态只能设定为1（正常）或者0（禁用）");

		DataAuthPrefabricateEntity current = this.dataAuthPrefabricateRepository.findById(id).orElse(null);
		Validate.notNull(current, "状态更新数据不存在，请重新操作！");

		String account = SecurityUtils.getUserAccount();
		Validate.notBlank(account, "当前操作员不存在，请重新登录！");

		current.setTstatus(tstatus);
		current.setModifyAccount(account);
		current.setModifyTime(new Date());
		return this.dataAuthPrefabricateRepository.saveAndFlush(current);
	}

	/**
	 * Soft delete: the row stays in the table with its delete flag set, and only the audit fields
	 * change.
	 */
	@Override
	@CacheEvict(cacheNames = "dataAuthPrefabricate", allEntries = true)
	public void deleteById(String id) {
		Validate.notBlank(id, "删除业务主键不能为空");
		DataAuthPrefabricateEntity current = this.dataAuthPrefabricateRepository.findById(id).orElse(null);
		Validate.notNull(current, "操作数据不存在,请检查！");
		String account = SecurityUtils.getUserAccount();
		Validate.notBlank(account, "当前操作员不存在，请重新登录！");
		current.setDelete(true);
		current.setModifyAccount(account);
		current.setModifyTime(new Date());
		this.dataAuthPrefabricateRepository.saveAndFlush(current);
	}

	@Override
	public List<DataAuthPrefabricateEntity> findAllOnlyNotDelete() {
		return this.dataAuthPrefabricateRepository.findAllByProjectNameOnlyNotDelete(appName);
	}

	/**
	 * Spring caches non-null results under "findByCode_" plus the code. A blank code
	 * short-circuits to null without touching the repository, and that null is not cached.
	 */
	@Override
	@Cacheable(cacheNames = "dataAuthPrefabricate", key = "'findByCode_' + #code", unless = "#result == null")
	public DataAuthPrefabricateEntity findByCode(String code) {
		if (StringUtils.isBlank(code)) {
			return null;
		}
		return this.dataAuthPrefabricateRepository.findByCode(code);
	}

	@Override
	public Page<DataAuthPrefabricateEntity> findByConditions(Pageable pageable, String name, String code, Integer type, Integer tstatus) {
		return this.dataAuthPrefabricateRepositoryCustom.findByConditions(pageable, name, code, type, tstatus);
	}

	@Override
	public List<DataAuthPrefabricateEntity> findByNameLikeOnlyExpand(String name) {
		return this.dataAuthPrefabricateRepositoryCustom.findByNameLikeOnlyExpand(name);
	}

	/**
	 * A blank code gives an empty list rather than a query.
	 */
	@Override
	public List<DataAuthPrefabricateEntity> findByAuthTypeCodeOnlyEnable(String code) {
		if (StringUtils.isBlank(code)) {
			return Lists.newArrayList();
		}
		return this.dataAuthPrefabricateRepository.findByAuthTypeCodeOnlyEnable(code);
	}

	/**
	 * Lists every selectable preset. The built-in enum entries come first, then each stored
	 * definition as an object with type, paramKey and descr. This shape matches what
	 * findByParamKey returns for a custom key.
	 */
	@Override
	public JSONArray findAll() {
		JSONArray result = new JSONArray();
		result.addAll(InnerPresetValuesEnum.toJson());
		List<DataAuthPrefabricateEntity> expandEntities = this.dataAuthPrefabricateRepository.findByTstatus();
		for (DataAuthPrefabricateEntity e : expandEntities) {
			JSONObject json = new JSONObject();
			// The type is taken from the linked auth type's expand value, not from the preset's
			// own source type.
			json.put("type", e.getAuthType().getExpandValue());
			json.put("paramKey", e.getCode());
			json.put("descr", e.getName());
			result.add(json);
		}
		return result;
	}

	@Override
	public JSONArray findByAuthTypeInnerValue(Integer innerValue) {
		return InnerPresetValuesEnum.toJson(InnerPresetValuesEnum.valuesOfType(innerValue));
	}

	/**
	 * Built-in keys win over stored definitions. A key matching neither throws, with the key in
	 * the message.
	 */
	@Override
	public JSONObject findByParamKey(String paramKey) {
		InnerPresetValuesEnum innerPresetValuesEnum = InnerPresetValuesEnum.valueOfParamKey(paramKey);
		if (innerPresetValuesEnum != null) {
			return InnerPresetValuesEnum.toJson(InnerPresetValuesEnum.valueOfParamKey(paramKey));
		}
		DataAuthPrefabricateEntity entity = this.dataAuthPrefabricateRepository.findByCode(paramKey);
		Validate.notNull(entity, "自定义预制值无效，请检查【%s】自定义扩展", paramKey);
		JSONObject json = new JSONObject();
		json.put("type", entity.getAuthType().getExpandValue());
		json.put("paramKey", entity.getCode());
		json.put("descr", entity.getName());
		return json;
	}

	/**
	 * Returns the codes that tie the user to one authorization kind, chosen by the kind's inner
	 * value. The result is cached per account and kind in the VERTICAL_PRESET_VALUE map.
	 */
	@Override
	public Set<String> getCurrentPresetValueInnerType(UserVo user, DataAuthTypeEntity dataAuthType) {
		Validate.notNull(dataAuthType, "传入的关联种类不能为空");
		Validate.notNull(user, "传入的用户信息不能为空");
		Validate.notBlank(user.getAccount(), "传入的用户账户信息不能为空");

		Integer authType = dataAuthType.getInnerValue();
		// For example, account "u1" and inner value 2 give key "u1:2". A null inner value makes
		// the switch below throw NullPointerException.
		String cacheKey = StringUtils.join(user.getAccount(), ":", authType);
		Object value = this.getCacheValue(cacheKey, "VERTICAL_PRESET_VALUE");
		if (value != null) {
			// Only this method writes this map, so a hit is the Set<String> stored below.
			return (Set<String>) value;
		}
		Set<String> presetValues = new HashSet<>();
		// Value 1 gives the account itself, 2 role codes, 3 the main position code, 4 user group
		// codes and 5 organization codes. Any other value leaves the set empty.
		switch (authType) {
			case 1: {
				presetValues.add(user.getAccount());
				break;
			}
			case 2: {
				List<RoleVo> roles = this.roleService.findAllByUserId(user.getId(), 0);
				if (!CollectionUtils.isEmpty(roles)) {
					presetValues = roles.stream().map(RoleVo::getRoleCode).collect(Collectors.toSet());
				}
				break;
			}
			case 3: {
				PositionVo position = this.positionService.findMainPositionByUserId(user.getId());
				if (position != null) {
					presetValues.add(position.getCode());
				}
				break;
			}
			case 4: {
				Set<UserGroupVo> groups = this.userGroupService.findByUserId(user.getId());
				if (!CollectionUtils.isEmpty(groups)) {
					presetValues = groups.stream().map(UserGroupVo::getGroupCode).collect(Collectors.toSet());
				}
				break;
			}
			case 5: {
				Set<OrganizationVo> orgs = this.organizationService.findOrgByUserId(user.getId());
				if (!CollectionUtils.isEmpty(orgs)) {
					presetValues = orgs.stream().map(OrganizationVo::getCode).collect(Collectors.toSet());
				}
				break;
			}
			// 其他关联种类留待扩展
			default:

		}
		// The set is cached even when empty, so an empty result is also served from cache until
		// the entry expires.
		this.setCacheValue(cacheKey, presetValues, "VERTICAL_PRESET_VALUE");
		return presetValues;
	}

	/**
	 * Resolves one preset key for the logged-in user. The result is an object, a string or a list
	 * depending on the key. The optional level only matters for the level-bounded organization
	 * keys.
	 */
	@Override
	public Object getCurrentPresetValue(String paramKey, Integer level) {
		if (StringUtils.isBlank(paramKey)) {
			return null;
		}
		UserVo user = SecurityUtils.getCurrentUser();
		// With a level, the key gains a suffix. For example, account "u1", key "k" and level 2
		// give "u1:k:2", so each level is cached separately.
		String cacheKey = level == null ? StringUtils.join(user.getAccount(), ":", paramKey) : StringUtils.join(user.getAccount(), ":", paramKey, ":", level);
		Object value = this.getCacheValue(cacheKey, "HORIZONTAL_PRESET_VALUE");
		if (value != null) {
			return value;
		}
		// A key that matches a built-in enum constant is computed here. Any other key is looked up
		// as a stored definition and run by the executor.
		InnerPresetValuesEnum presetValuesEnum = InnerPresetValuesEnum.valueOfParamKey(paramKey);
		if (presetValuesEnum != null) {
			Validate.notNull(presetValuesEnum,"根据预制值标识paramKey，未能获取预制值信息！");
			switch (presetValuesEnum) {
				case OPT_USER_ID: {
					value = user.getId();
					break;
				}
				case OPT_USER_NAME: {
					value = user.getUserName();
					break;
				}
				case OPT_USER_ACCOUNT: {
					value = user.getAccount();
					break;
				}
				case OPT_USER_CODE: {
					value = user.getId();
					break;
				}
				case OPT_USER_PHONE: {
					value = user.getPhone();
					break;
				}
				case OPT_USER_STATUS: {
					value = user.getUseStatus();
					break;
				}
				case OPT_USER_IDCARD: {
					value = user.getIdcard();
					break;
				}
				// All four position keys share one lookup of the main position; getPositionPreset
				// then picks the field to return.
				case OPT_USER_POSITION_ID:
				case OPT_USER_POSITION:
				case OPT_USER_POSITION_CODE:
				case OPT_USER_POSITION_STATUS: {
					value = this.getPositionPreset(user, presetValuesEnum);
					break;
				}
				// All organization keys go through getOrgPreset, which returns a list of one field
				// per organization. Only the two level keys use the level argument.
				case OPT_USER_ORG_STATUS:
				case OPT_USER_ORG_DESC:
				case OPT_USER_ORG_TYPE:
				case OPT_USER_ORG_ID:
				case OPT_USER_ORG:
				case OPT_CUR_ORGS:
				case OPT_PARENT_ORGS:
				case OPT_PARENT_ALL_ORGS:
				case OPT_CHILDREN_ORGS:
				case OPT_CHILDREN_ALL_ORGS:
				case OPT_CURRENT_ORG_AND_ALL_CHILDREN:
				case OPT_PARENT_LEVEL_ORGS:
				case OPT_CHILDREN_LEVEL_ORGS:{
					value = this.getOrgPreset(user, presetValuesEnum, level);
					break;
				}
				case OPT_USER_GROUP: {
					value = this.getUserGroupPreset(user, presetValuesEnum);
					break;
				}
				case OPT_USER_ROLE: {
					value = this.getUserRolePreset(user, presetValuesEnum);
					break;
				}
				default:
					value = this.getOtherPreset(user, presetValuesEnum);
					break;

			}
		} else {
			// A key with no stored definition still reaches the executor, with a null entity.
			DataAuthPrefabricateEntity entity = this.findByCode(paramKey);
			value = this.dataAuthPrefabricateExecutor.executor(entity);
		}
		// Null results and current-time presets are not cached and are recomputed on every call; the
		// role, group, position and org branches never return null because empty results become a
		// fixed marker.
		if (value != null && !InnerPresetValuesEnum.valuesOfType(100).contains(presetValuesEnum)) {
			this.setCacheValue(cacheKey, value, "HORIZONTAL_PRESET_VALUE");
		}
		return value;
	}

	/**
	 * Rejects an empty batch, then applies the single-entity rules to each member, so one bad
	 * entity fails the whole batch.
	 */
	private void validate(Set<DataAuthPrefabricateEntity> entities) {
		Validate.notEmpty(entities, "传入的预制值信息不能为空！");
		for (DataAuthPrefabricateEntity entity : entities) {
			this.validate(entity);
		}
	}

	/**
	 * Checks the fields shared by all sources, then the source-specific one. The linked auth type
	 * must be enabled (status 1) and an expandable kind (expand 1), so built-in kinds cannot be
	 * given custom presets.
	 */
	private void validate(DataAuthPrefabricateEntity entity) {
		Validate.notNull(entity, "传入的预制值信息不能为空！");
		Validate.notBlank(entity.getName(), "名称信息不能为空");
		Validate.notNull(entity.getAuthType(), "关联种类信息不能为空");
		Validate.notNull(entity.getAuthType().getCode(), "关联种类信息编码不能为空");
		Validate.isTrue(entity.getAuthType().getTstatus() == 1, "关联种类信息处于禁用状态，不能被使用，请检查！！");
		Validate.isTrue(entity.getAuthType().getExpand() == 1, "关联种类信息是内置种类状态，不能被使用，请检查！！");
		Validate.notNull(entity.getType(), "预制值类型不能为空");
		DataAuthPrefabricateTypeEnum type = DataAuthPrefabricateTypeEnum.valueOfType(entity.getType());
		switch (type) {
			case IMPLEMENTATION: {
				this.validateImplementation(entity);
				break;
			}
			case DATAVIEW: {
				Validate.notBlank(entity.getDataViewFieldCode(), "选择数据字段编码不能为空");
				break;
			}
			case GROOVY: {
				// Groovy needs no field here. The script text is checked separately in create and
				// update.
				break;
			}
			case SERVICABL: {
				Validate.notBlank(entity.getServiceName(), "服务源不能为空");
				break;
			}
			default:
				throw new IllegalArgumentException("预制值类型错误，请检查！");
		}
	}

	/**
	 * Accepts customClass as class path plus method name. It passes if the class loads and any
	 * public, inherited or declared method has that name, whatever its parameters. This is looser
	 * than getImplementationReturnType, which needs a zero-argument declared method.
	 */
	private void validateImplementation(DataAuthPrefabricateEntity entity) {
		Validate.notBlank(entity.getCustomClass(), "预制值自定义实现类路径不能为空！");
		String clz = null;
		String method = null;
		try {
			clz = StringUtils.substringBeforeLast(entity.getCustomClass(), ".");
			method = StringUtils.substringAfterLast(entity.getCustomClass(), ".");
			Class<?> clazz = Class.forName(clz);
			Set<Method> methods = Sets.newHashSet();
			methods.addAll(Arrays.asList(clazz.getMethods()));
			methods.addAll(Arrays.asList(clazz.getDeclaredMethods()));
			String finalMethod = method;
			// A failed check throws IllegalArgumentException, which the second catch turns into
			// the method-not-found message.
			boolean flag = methods.stream().anyMatch(e -> StringUtils.equals(e.getName(), finalMethod));
			Validate.isTrue(flag);
		} catch (ClassNotFoundException | SecurityException e) {
			throw new IllegalArgumentException(String.format("预制值信息%s类不存在 或 不是类方法全路径信息，请检查！", clz));
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException(String.format("预制值信息%s类 %s方法不存在，请检查！", clz, method));
		} catch (Exception e) {
			throw new IllegalArgumentException(String.format("未知错误，预制值信息%s类 %s方法验证，请检查！", clz, method));
		}
	}

	/**
	 * Applies the single-entity defaults to each member.
	 */
	private void fillDatas(Set<DataAuthPrefabricateEntity> entities) {
		for (DataAuthPrefabricateEntity entity : entities) {
			this.fillDatas(entity);
		}
	}

	/**
	 * Stamps audit and scope fields before persisting. The creator is kept if already set, while
	 * modifier, modify time, project and delete flag are always overwritten.
	 */
	private void fillDatas(DataAuthPrefabricateEntity entity) {
		String account = SecurityUtils.getUserAccount();
		Date now = new Date();
		if (StringUtils.isBlank(entity.getCreateAccount())) {
			entity.setCreateAccount(account);
			entity.setCreateTime(now);
		}
		entity.setProjectName(appName);
		entity.setModifyAccount(account);
		entity.setModifyTime(now);
		entity.setDelete(false);
		if (entity.getSortIndex() == null) {
			entity.setSortIndex(0);
		}
		// A blank code becomes a random UUID, so two blank-coded entities never share a code.
		if (StringUtils.isBlank(entity.getCode())) {
			entity.setCode(UUID.randomUUID().toString());
		}
	}

	/**
	 * createOrUpdate is the number of rows allowed to already hold the code. For example, updating
	 * a row with code "A" finds a count of 1 and passes with mode 1, while creating "A" with the
	 * same count fails with mode 0. The name check allows only a match on the entity's own id
	 * within its project.
	 */
	private void validateRepeatability(DataAuthPrefabricateEntity entity, Integer createOrUpdate) {
		DataAuthPrefabricateEntity dbDataAuthPrefabricateEntity = this.dataAuthPrefabricateRepository.findByNameAndProjectName(entity.getName(), entity.getProjectName());
		Validate.isTrue(dbDataAuthPrefabricateEntity == null || StringUtils.equals(dbDataAuthPrefabricateEntity.getId(), entity.getId()), "当前预制值名称【%s】重复，请检查!!", entity.getName());
		int countByCode = this.dataAuthPrefabricateRepository.countByCode(entity.getCode());
		Validate.isTrue(countByCode <= createOrUpdate, "当前预制值编码【%s】重复，请检查!!", entity.getCode());
	}

	/**
	 * Handles the built-in keys that need no lookup service. A fresh formatter is built on each
	 * call, and the time keys use the server's default time zone.
	 */
	private Object getOtherPreset(UserVo user, InnerPresetValuesEnum presetValuesEnum) {
		Object value;
		switch (presetValuesEnum) {
			case CURRENT_USER_LOGIN_TIME: {
				value = user.getLastloginTime();
				break;
			}
			case NOW_DATE_MONTH: {
				value = new SimpleDateFormat("yyyy-MM").format(new Date());
				break;
			}
			case NOW_DATE_DAY: {
				value = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
				break;
			}
			case NOW_DATE_MINUTE: {
				value = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
				break;
			}
			case NOW_DATE_SECOND: {
				value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				break;
			}
			default:
				throw new IllegalArgumentException(String.format("不能识别的预制值类别：%s", presetValuesEnum.getParamKey()));
		}
		return value;
	}

	/**
	 * An empty role list is replaced by a one-element list holding a fixed marker string. Callers
	 * therefore get a non-null, non-empty list, which getCurrentPresetValue then caches.
	 */
	private Object getUserRolePreset(UserVo user, InnerPresetValuesEnum presetValuesEnum) {
		List<RoleVo> roles = this.roleService.findAllByUserId(user.getId(), 0);
		if (CollectionUtils.isEmpty(roles)) {
			return Lists.newArrayList("-0101010101");
		}
		return roles.stream().map(RoleVo::getRoleCode).collect(Collectors.toList());
	}

	/**
	 * Same marker rule as roles, applied to user group codes.
	 */
	private Object getUserGroupPreset(UserVo user, InnerPresetValuesEnum presetValuesEnum) {
		Set<UserGroupVo> groups = this.userGroupService.findByUserId(user.getId());
		if (CollectionUtils.isEmpty(groups)) {
			return Lists.newArrayList("-0101010101");
		}
		return groups.stream().map(UserGroupVo::getGroupCode).collect(Collectors.toList());
	}

	/**
	 * A user without a main position gets the marker as a plain string, not a list as in the role,
	 * group and organization presets.
	 */
	private Object getPositionPreset(UserVo user, InnerPresetValuesEnum presetValuesEnum) {
		PositionVo position = this.positionService.findMainPositionByUserId(user.getId());
		if (position == null) {
			return "-0101010101";
		}
		switch (presetValuesEnum) {
			case OPT_USER_POSITION_ID: {
				return position.getId();
			}
			case OPT_USER_POSITION:
			case OPT_USER_POSITION_CODE: {
				return position.getCode();
			}
			case OPT_USER_POSITION_STATUS: {
				return position.getTstatus();
			}
			default:
				return position.getCode();
		}
	}

	/**
	 * Each case picks a source set of organizations and the field to extract. The mapping keeps
	 * duplicates; for example, two organizations with status 1 give [1, 1] for the status key.
	 */
	private Object getOrgPreset(UserVo user, InnerPresetValuesEnum presetValuesEnum, Integer level) {
		Set<OrganizationVo> orgs = null;
		Function<OrganizationVo, Object> function = null;
		switch (presetValuesEnum) {
			case OPT_USER_ORG_STATUS: {
				orgs = this.organizationService.findOrgByUserId(user.getId());
				function = OrganizationVo::getTstatus;
				break;
			}
			case OPT_USER_ORG_DESC: {
				orgs = this.organizationService.findOrgByUserId(user.getId());
				function = OrganizationVo::getDescription;
				break;
			}
			case OPT_USER_ORG_TYPE: {
				orgs = this.organizationService.findOrgByUserId(user.getId());
				function = OrganizationVo::getType;
				break;
			}
			case OPT_USER_ORG_ID: {
				orgs = this.organizationService.findOrgByUserId(user.getId());
				function = OrganizationVo::getId;
				break;
			}
			case OPT_USER_ORG:
			case OPT_CUR_ORGS: {
				orgs = this.organizationService.findOrgByUserId(user.getId());
				function = OrganizationVo::getCode;
				break;
			}
			case OPT_PARENT_ORGS: {
				orgs = this.findParentOrgsByUserId(user.getId());
				function = OrganizationVo::getCode;
				break;
			}
			case OPT_PARENT_ALL_ORGS: {
				orgs = this.findAllParentOrgsByUserId(user.getId());
				function = OrganizationVo::getCode;
				break;
			}
			case OPT_CHILDREN_ORGS: {
				orgs = this.findChildrenOrgsByUserId(user.getId());
				function = OrganizationVo::getCode;
				break;
			}
			case OPT_CHILDREN_ALL_ORGS: {
				orgs = this.findAllChildrenOrgsByUserId(user.getId());
				function = OrganizationVo::getCode;
				break;
			}
			case OPT_CURRENT_ORG_AND_ALL_CHILDREN: {
				orgs = this.findCurrentOrgAndAllChildrenByUserId(user.getId());
				function = OrganizationVo::getCode;
				break;
			}
			case OPT_PARENT_LEVEL_ORGS: {
				orgs = this.findLevelParentOrgsByUserId(user.getAccount(), level);
				function = OrganizationVo::getCode;
				break;
			}
			case OPT_CHILDREN_LEVEL_ORGS: {
				orgs = this.findLevelChildrenOrgsByUserId(user.getAccount(), level);
				function = OrganizationVo::getCode;
				break;
			}
			default:
				throw new IllegalArgumentException(String.format("不能识别的组织机构预制值：%s", presetValuesEnum.getParamKey()));
		}
		// This also covers a null set, which the helpers return unchanged when the user has no
		// organizations.
		if (CollectionUtils.isEmpty(orgs)) {
			return Lists.newArrayList("-0101010101");
		}
		return orgs.stream().map(function).collect(Collectors.toList());
	}

	/**
	 * Starts from the organizations that the service returns for type 2 and the given level, then
	 * collects every descendant reachable through getChild. The starting organizations themselves
	 * are not added.
	 */
	private Set<OrganizationVo> findLevelChildrenOrgsByUserId(String account, Integer level) {
		Set<OrganizationVo> orgs = this.organizationService.findByTypeAndLevel(2, account, level);
		Set<OrganizationVo> result = new HashSet<>();
		for (OrganizationVo org : orgs) {
			this.getChildrenOrgs(org, result);
		}
		return result;
	}

	/**
	 * Depth-first walk over the child tree already loaded on each object. Nothing new is fetched
	 * here.
	 */
	private void getChildrenOrgs(OrganizationVo org1, Set<OrganizationVo> result) {
		Set<OrganizationVo> children = org1.getChild();
		if (CollectionUtils.isEmpty(children)) {
			return;
		}
		result.addAll(children);
		for (OrganizationVo item : children) {
			this.getChildrenOrgs(item, result);
		}
	}

	/**
	 * Like the level-children lookup, but with type 1, collecting every ancestor through
	 * getParent. The starting organizations are excluded.
	 */
	private Set<OrganizationVo> findLevelParentOrgsByUserId(String account, Integer level) {
		Set<OrganizationVo> orgs = this.organizationService.findByTypeAndLevel(1, account, level);
		Set<OrganizationVo> result = new HashSet<>();
		for (OrganizationVo org : orgs) {
			this.getParentOrgs(org, result);
		}
		return result;
	}

	private void getParentOrgs(OrganizationVo org, Set<OrganizationVo> result) {
		OrganizationVo parent = org.getParent();
		if (parent == null) {
			return;
		}
		result.add(parent);
		this.getParentOrgs(parent, result);
	}

	/**
	 * Direct children only, one findByParent query per organization of the user.
	 */
	private Set<OrganizationVo> findChildrenOrgsByUserId(String userId) {
		Set<OrganizationVo> orgs = this.organizationService.findOrgByUserId(userId);
		if (CollectionUtils.isEmpty(orgs)) {
			return orgs;
		}
		Set<OrganizationVo> children = new HashSet<>(16);
		for (OrganizationVo org1 : orgs) {
			List<OrganizationVo> son = this.organizationService.findByParent(org1.getId());
			if (!CollectionUtils.isEmpty(son)) {
				children.addAll(son);
			}
		}
		return children;
	}

	/**
	 * All descendants, found by recursive findByParent queries. Recursion ends only at
	 * organizations with no children, so the hierarchy must not contain cycles.
	 */
	private Set<OrganizationVo> findAllChildrenOrgsByUserId(String userId) {
		Set<OrganizationVo> orgs = this.organizationService.findOrgByUserId(userId);
		if (CollectionUtils.isEmpty(orgs)) {
			return orgs;
		}

		Set<OrganizationVo> children = new HashSet<>(16);
		for (OrganizationVo org1 : orgs) {
			this.findChildrenOrgs(children, org1.getId());
		}

		return children;
	}

	private Set<OrganizationVo> findCurrentOrgAndAllChildrenByUserId(String userId) {
		Set<OrganizationVo> orgs = this.organizationService.findOrgByUserId(userId);
		if (CollectionUtils.isEmpty(orgs)) {
			return orgs;
		}

		Set<OrganizationVo> children = new HashSet<>(16);
		for (OrganizationVo org1 : orgs) {
			this.findChildrenOrgs(children, org1.getId());
		}
		// The user's own organizations are added after the descendants, so both appear in the
		// result.
		children.addAll(orgs);
		return children;
	}

	private void findChildrenOrgs(Set<OrganizationVo> orgs, String parentOrgId) {
		List<OrganizationVo> children = this.organizationService.findByParent(parentOrgId);
		if (CollectionUtils.isEmpty(children)) {
			return;
		}
		orgs.addAll(children);
		for (OrganizationVo org1 : children) {
			this.findChildrenOrgs(orgs, org1.getId());
		}
	}

	/**
	 * Immediate parent of each of the user's organizations. Organizations at the root contribute
	 * nothing.
	 */
	private Set<OrganizationVo> findParentOrgsByUserId(String userId) {
		Set<OrganizationVo> orgs = this.organizationService.findOrgByUserId(userId);
		if (CollectionUtils.isEmpty(orgs)) {
			return orgs;
		}
		Set<OrganizationVo> parents = new HashSet<>(16);
		for (OrganizationVo org1 : orgs) {
			OrganizationVo parent = this.organizationService.findByChild(org1.getId());
			if (parent != null) {
				parents.add(parent);
			}
		}
		return parents;
	}

	/**
	 * Every ancestor up to the root for each of the user's organizations. Shared ancestors
	 * collapse in the set.
	 */
	private Set<OrganizationVo> findAllParentOrgsByUserId(String userId) {
		Set<OrganizationVo> orgs = this.organizationService.findOrgByUserId(userId);
		if (CollectionUtils.isEmpty(orgs)) {
			return orgs;
		}

		Set<OrganizationVo> parents = new HashSet<>(16);
		for (OrganizationVo org1 : orgs) {
			this.findParentOrg(this.organizationService, parents, org1.getId());
		}
		return parents;
	}

	/**
	 * Climbs one parent per service query until findByChild returns null.
	 */
	private void findParentOrg(OrganizationService organizationService, Set<OrganizationVo> orgs, String childOrgId) {
		OrganizationVo parent = organizationService.findByChild(childOrgId);
		if (parent == null) {
			return;
		}
		orgs.add(parent);
		this.findParentOrg(organizationService, orgs, parent.getId());
	}

	/**
	 * Each prefix names a separate Redisson map cache. A missing entry, including one past its
	 * time-to-live, reads as null.
	 */
	private Object getCacheValue(final String key, String prefix) {
		RMapCache<String, Object> currentMap = this.redissonClient.getMapCache(prefix);
		if (currentMap == null) {
			return null;
		}
		return currentMap.get(key);
	}

	private void setCacheValue(final String key, Object content, String prefix) {
		RMapCache<String, Object> currentMap = this.redissonClient.getMapCache(prefix);
		Validate.notNull(currentMap, "预制值：未获取到redis相关信息！");
		// Each entry expires on its own after MAX_CACHE_MIN minutes, so cached presets can lag
		// behind changes to roles, groups or organizations for up to that long.
		currentMap.put(key, content, SQLPresetValueAnalysis.MAX_CACHE_MIN, TimeUnit.MINUTES);
	}

}
