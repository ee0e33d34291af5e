/*
 * Turns preset-value keys used in horizontal data-permission rules into concrete values for the
 * current user, and caches the results in a Redisson map. getPresetValue builds a cache key from
 * the user id, the key and an optional level, and returns any cached hit. Otherwise keys known to
 * InnerPresetValuesEnum are resolved from user fields or from position, organization, group, role
 * or date lookups. Any other key is handed to the prefabricate executor through its stored entity.
 * Non-null results are stored for ten minutes, except current-time presets. Empty role, group and
 * organization lookups yield a fixed one-element list rather than an empty one.
 */
package com.torvevio.platform.core.repository.dataview.analysis;

import com.torvevio.platform.core.common.enums.InnerPresetValuesEnum;
import com.torvevio.platform.core.entity.dauth.DataAuthPrefabricateEntity;
import com.torvevio.platform.core.service.dauth.DataAuthPrefabricateEntityService;
import com.torvevio.platform.core.service.dauth.executor.DataAuthPrefabricateExecutor;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 预制值解析<br/>
 * 该工具类能够对水平权限策略中使用的预制值参数进行解析，内置预制值直接计算，其余预制值交由预制值执行器处理，解析结果会缓存一段时间。
 */
@Component
public class SQLPresetValueAnalysis {
  /**
   * Name of the Redisson map cache that getPresetValue reads and writes; the map name is the
   * prefix itself, and the per-user keys live inside it.
   */
  public static final String HORIZONTAL_MAP_NAME_PREFIX = "HORIZONTAL_PRESET_VALUE";
  public static final String VERTICAL_MAP_NAME_PREFIX = "VERTICAL_PRESET_VALUE";
  /**
   * Time-to-live in minutes given to each entry written by setCacheValue; every entry expires on
   * its own, ten minutes after it is put.
   */
  public static final Integer MAX_CACHE_MIN = 10;

  @Autowired
  private RoleService roleService;
  @Autowired
  private PositionService positionService;
  @Autowired
  private UserGroupService userGroupService;
  @Autowired
  private OrganizationService organizationService;
  @Autowired
  private DataAuthPrefabricateEntityService dataAuthPrefabricateEntityService;
  @Autowired
  private RedissonClient redissonClient;
  @Autowired
  private DataAuthPrefabricateExecutor dataAuthPrefabricateExecutor;

  /**
   * 根据预制值参数获取预制值
   *
   * @param paramKey 预制值唯一标识
   * @param level 按层级查询组织机构时使用的层级
   * @return 返回预制值的值识别
   */
  public Object getPresetValue(String paramKey, Integer level) {
    // Blank keys return early, so nothing is looked up or cached for them.
    if (StringUtils.isBlank(paramKey)) {
      return null;
    }
    UserVo user = SecurityUtils.getCurrentUser();
    // The level is appended only when given, so the same key at different levels is cached
    // separately. For user id u1, key k and level 2 the key is u1:k:2; with no level it is u1:k.
    String cacheKey = level == null ? buildCacheKey(user, paramKey) : buildCacheKey(user, paramKey) + ":" + level;
    // 先读取缓存
    Object value = getCacheValue(cacheKey, HORIZONTAL_MAP_NAME_PREFIX);
    if (value != null) {
      return value;
    }

    // Keys known to the enum are computed here; a null result sends the key to the else branch,
    // where it is looked up as a stored prefabricated definition.
    InnerPresetValuesEnum presetValuesEnum = InnerPresetValuesEnum.valueOfParamKey(paramKey);
    if (presetValuesEnum != null) {
      Validate.notNull(presetValuesEnum, "根据预制值标识paramKey，未能获取预制值信息！");
      switch (presetValuesEnum) {
        case OPT_USER_ID:
          value = user.getId();
          break;
        case OPT_USER_NAME:
          value = user.getUserName();
          break;
        case OPT_USER_ACCOUNT:
          value = user.getAccount();
          break;
        case OPT_USER_CODE:
          value = user.getId();
          break;
        case OPT_USER_PHONE:
          value = user.getPhone();
          break;
        case OPT_USER_STATUS:
          value = user.getUseStatus();
          break;
        case OPT_USER_IDCARD:
          value = user.getIdcard();
          break;
        case OPT_USER_POSITION_ID:
        case OPT_USER_POSITION:
        case OPT_USER_POSITION_CODE:
        case OPT_USER_POSITION_STATUS:
          // All four position keys share one main-position lookup and differ only in which field
          // is read.
          value = getPositionPreset(user, presetValuesEnum);
          break;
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
        case OPT_CHILDREN_LEVEL_ORGS:
          // Only the two level-based cases use level; the others ignore it, though it still
          // changes the cache key.
          value = getOrgPreset(user, presetValuesEnum, level);
          break;
        case OPT_USER_GROUP:
          value = getUserGroupPreset(user, presetValuesEnum);
          break;
        case OPT_USER_ROLE:
          value = getUserRolePreset(user, presetValuesEnum);
          break;
        default:
          // Remaining enum values go to getOtherPreset, which throws IllegalArgumentException for
          // any value it has no case for, so a new enum value needs a case there or here.
          value = getOtherPreset(user, presetValuesEnum);
          break;
      }
    } else {
      // For custom keys the entity is fetched by code and the executor computes the value from it;
      // presetValuesEnum stays null on this path, and that null is what the cache check below
      // receives.
      DataAuthPrefabricateEntity entity = dataAuthPrefabricateEntityService.findByCode(paramKey);
      value = dataAuthPrefabricateExecutor.executor(entity);
    }
    // Null results and current-time presets are never cached, so they are worked out again on every call.
    if (value != null && !InnerPresetValuesEnum.valuesOfType(100).contains(presetValuesEnum)) {
      setCacheValue(cacheKey, value, HORIZONTAL_MAP_NAME_PREFIX);
    }
    return value;
  }

  /**
   * Without a current user or user id the key is the bare paramKey, so all such calls share one
   * cache entry per key.
   */
  private String buildCacheKey(UserVo user, String paramKey) {
    if (user == null || user.getId() == null) {
      return paramKey;
    }
    return user.getId() + ":" + paramKey;
  }

  /**
   * Handles the login time and the current-time formats. A new SimpleDateFormat is built on each
   * call and uses the default time zone; NOW_DATE_DAY, for example, gives a string in yyyy-MM-dd
   * form.
   */
  private Object getOtherPreset(UserVo user, InnerPresetValuesEnum presetValuesEnum) {
    Object value;
    switch (presetValuesEnum) {
      case CURRENT_USER_LOGIN_TIME:
        value = user.getLastloginTime();
        break;
      case NOW_DATE_MONTH:
        value = new SimpleDateFormat("yyyy-MM").format(new Date());
        break;
      case NOW_DATE_DAY:
        value = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        break;
      case NOW_DATE_MINUTE:
        value = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        break;
      case NOW_DATE_SECOND:
        value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        break;
      default:
        throw new IllegalArgumentException(String.format("不能识别的预制值类别：%s", presetValuesEnum.getParamKey()));
    }

    return value;
  }

  private Object getUserRolePreset(UserVo user, InnerPresetValuesEnum presetValuesEnum) {
    // Roles are fetched with a second argument of 0 and mapped to role codes; when none come back,
    // a one-element list holding the fixed string is returned, so the result is non-null and gets
    // cached.
    List<RoleVo> roles = roleService.findAllByUserId(user.getId(), 0);
    if (CollectionUtils.isEmpty(roles)) {
      return Lists.newArrayList("-0101010101");
    }
    return roles.stream().map(RoleVo::getRoleCode).collect(Collectors.toList());
  }

  private Object getUserGroupPreset(UserVo user, InnerPresetValuesEnum presetValuesEnum) {
    // Group codes are collected into a list; an empty or null set yields the same fixed
    // one-element list as the role and organization presets.
    Set<UserGroupVo> groups = userGroupService.findByUserId(user.getId());
    if (CollectionUtils.isEmpty(groups)) {
      return Lists.newArrayList("-0101010101");
    }
    return groups.stream().map(UserGroupVo::getGroupCode).collect(Collectors.toList());
  }

  private Object getPositionPreset(UserVo user, InnerPresetValuesEnum presetValuesEnum) {
    // Only the user's main position is used; without one, the fixed string is returned bare, not
    // wrapped in a list as in the collection presets.
    PositionVo position = positionService.findMainPositionByUserId(user.getId());
    if (position == null) {
      return "-0101010101";
    }
    switch (presetValuesEnum) {
      case OPT_USER_POSITION_ID:
        return position.getId();
      case OPT_USER_POSITION:
      case OPT_USER_POSITION_CODE:
        return position.getCode();
      case OPT_USER_POSITION_STATUS:
        return position.getTstatus();
      default:
        return position.getCode();
    }
  }

  private Object getOrgPreset(UserVo user, InnerPresetValuesEnum presetValuesEnum, Integer level) {
    Set<OrganizationVo> orgs = null;
    Function<OrganizationVo, Object> function = null;
    // Each case picks both the organization set to load and the field to extract; the shared tail
    // then maps every organization through that field.
    switch (presetValuesEnum) {
      case OPT_USER_ORG_STATUS:// 用户所在组织机构的状态。如：启用/禁用
        orgs = organizationService.findOrgByUserId(user.getId());
        function = OrganizationVo::getTstatus;
        break;
      case OPT_USER_ORG_DESC:// 用户所在组织机构描述
        orgs = organizationService.findOrgByUserId(user.getId());
        function = OrganizationVo::getDescription;
        break;
      case OPT_USER_ORG_TYPE:// 用户所在组织机构的类型
        orgs = organizationService.findOrgByUserId(user.getId());
        function = OrganizationVo::getType;
        break;
      case OPT_USER_ORG_ID:// 用户所在组织机构的id
        orgs = organizationService.findOrgByUserId(user.getId());
        function = OrganizationVo::getId;
        break;
      case OPT_USER_ORG:// 用户所在部门
      case OPT_CUR_ORGS:// 当前部门（与OPT_USER_ORG相同）
        orgs = organizationService.findOrgByUserId(user.getId());
        function = OrganizationVo::getCode;
        break;
      case OPT_PARENT_ORGS:// 直接父部门
        orgs = findParentOrgsByUserId(user.getId());
        function = OrganizationVo::getCode;
        break;
      case OPT_PARENT_ALL_ORGS:// 父部门，向上递归拿到所有父部门
        orgs = findAllParentOrgsByUserId(user.getId());
        function = OrganizationVo::getCode;
        break;
      case OPT_CHILDREN_ORGS:// 直接子部门
        orgs = findChildrenOrgsByUserId(user.getId());
        function = OrganizationVo::getCode;
        break;
      case OPT_CHILDREN_ALL_ORGS:// 子部门，向下递归拿到所有子部门信息
        orgs = findAllChildrenOrgsByUserId(user.getId());
        function = OrganizationVo::getCode;
        break;
      case OPT_CURRENT_ORG_AND_ALL_CHILDREN:// 当前部门+所有子部门
        orgs = findCurrentOrgAndAllChildrenByUserId(user.getId());
        function = OrganizationVo::getCode;
        break;
      case OPT_PARENT_LEVEL_ORGS:// 按层级查得的部门的所有上级部门
        // The level cases look organizations up by account rather than by id and pass level
        // through as given.
        orgs = findLevelParentOrgsByUserId(user.getAccount(), level);
        function = OrganizationVo::getCode;
        break;
      case OPT_CHILDREN_LEVEL_ORGS:// 按层级查得的部门的所有下级部门
        orgs = findLevelChildrenOrgsByUserId(user.getAccount(), level);
        function = OrganizationVo::getCode;
        break;
      default:
        throw new IllegalArgumentException(String.format("不能识别的组织机构预制值：%s", presetValuesEnum.getParamKey()));
    }
    // A null set (helpers pass an empty or null service result straight back) and an empty set
    // both become the fixed one-element list.
    if (CollectionUtils.isEmpty(orgs)) {
      return Lists.newArrayList("-0101010101");
    }
    // Values are collected without de-duplication, so two organizations with the same status give
    // that status twice; order follows the iteration order of the set.
    return orgs.stream().map(function).collect(Collectors.toList());
  }

  private Set<OrganizationVo> findLevelChildrenOrgsByUserId(String account, Integer level) {
    // Starting organizations come from the service with type argument 2, and each one's in-memory
    // child tree is walked; the starting organizations themselves are not added.
    Set<OrganizationVo> orgs = organizationService.findByTypeAndLevel(2, account, level);
    Set<OrganizationVo> result = new HashSet<>();
    for (OrganizationVo org : orgs) {
      getChildrenOrgs(org, result);
    }
    return result;
  }

  /**
   * Depth-first walk over getChild links that adds all descendants to result; the shared set drops
   * repeats where starting trees overlap.
   */
  private void getChildrenOrgs(OrganizationVo org, Set<OrganizationVo> result) {
    Set<OrganizationVo> children = org.getChild();
    if (CollectionUtils.isEmpty(children)) {
      return;
    }
    result.addAll(children);
    for (OrganizationVo item : children) {
      getChildrenOrgs(item, result);
    }
  }

  private Set<OrganizationVo> findLevelParentOrgsByUserId(String account, Integer level) {
    // Same shape as the children case, but with type argument 1 and walking upward through
    // getParent; the starting organizations are again left out.
    Set<OrganizationVo> orgs = organizationService.findByTypeAndLevel(1, account, level);
    Set<OrganizationVo> result = new HashSet<>();
    for (OrganizationVo org : orgs) {
      getParentOrgs(org, result);
    }
    return result;
  }

  /**
   * Adds each ancestor, from the immediate parent up to the root, and stops at the first null
   * parent.
   */
  private void getParentOrgs(OrganizationVo org, Set<OrganizationVo> result) {
    OrganizationVo parent = org.getParent();
    if (parent == null) {
      return;
    }
    result.add(parent);
    getParentOrgs(parent, result);
  }

  /**
   * One findByParent call per user organization gives direct children only; an empty or null set
   * of user organizations is returned unchanged.
   */
  private Set<OrganizationVo> findChildrenOrgsByUserId(String userId) {
    Set<OrganizationVo> orgs = organizationService.findOrgByUserId(userId);
    if (CollectionUtils.isEmpty(orgs)) {
      return orgs;
    }
    Set<OrganizationVo> children = new HashSet<>(16);
    for (OrganizationVo org : orgs) {
      List<OrganizationVo> son = organizationService.findByParent(org.getId());
      if (CollectionUtils.isEmpty(son)) {
        continue;
      }
      children.addAll(son);
    }
    return children;
  }

  private Set<OrganizationVo> findAllChildrenOrgsByUserId(String userId) {
    Set<OrganizationVo> orgs = organizationService.findOrgByUserId(userId);
    if (CollectionUtils.isEmpty(orgs)) {
      return orgs;
    }
    Set<OrganizationVo> children = new HashSet<>(16);
    // Unlike the level-based walk, descendants here are loaded from the service one level at a
    // time, with one query per visited organization.
    for (OrganizationVo org : orgs) {
      findChildrenOrgs(children, org.getId());
    }
    return children;
  }

  private Set<OrganizationVo> findCurrentOrgAndAllChildrenByUserId(String userId) {
    Set<OrganizationVo> orgs = organizationService.findOrgByUserId(userId);
    if (CollectionUtils.isEmpty(orgs)) {
      return orgs;
    }
    Set<OrganizationVo> children = new HashSet<>(16);
    for (OrganizationVo org : orgs) {
      findChildrenOrgs(children, org.getId());
    }
    // Adding the user's own organizations after the walk gives the current organizations plus
    // their descendants, and the set keeps each organization once.
    children.addAll(orgs);
    return children;
  }

  /**
   * Adds the children of parentOrgId, then repeats for each child, so the recursion is as deep as
   * the subtree is tall.
   */
  private void findChildrenOrgs(Set<OrganizationVo> orgs, String parentOrgId) {
    List<OrganizationVo> children = organizationService.findByParent(parentOrgId);
    if (CollectionUtils.isEmpty(children)) {
      return;
    }
    orgs.addAll(children);
    for (OrganizationVo org : children) {
      findChildrenOrgs(orgs, org.getId());
    }
  }

  private Set<OrganizationVo> findParentOrgsByUserId(String userId) {
    Set<OrganizationVo> orgs = organizationService.findOrgByUserId(userId);
    if (CollectionUtils.isEmpty(orgs)) {
      return orgs;
    }
    Set<OrganizationVo> parents = new HashSet<>(16);
    for (OrganizationVo org : orgs) {
      // findByChild yields at most one parent per organization; root organizations with no parent
      // add nothing.
      OrganizationVo parent = organizationService.findByChild(org.getId());
      if (parent != null) {
        parents.add(parent);
      }
    }
    return parents;
  }

  private Set<OrganizationVo> findAllParentOrgsByUserId(String userId) {
    Set<OrganizationVo> orgs = organizationService.findOrgByUserId(userId);
    if (CollectionUtils.isEmpty(orgs)) {
      return orgs;
    }
    Set<OrganizationVo> parents = new HashSet<>(16);
    for (OrganizationVo org : orgs) {
      findParentOrg(organizationService, parents, org.getId());
    }
    return parents;
  }

  /**
   * Climbs from childOrgId to the root through findByChild, adding every ancestor; it uses the
   * service passed in as a parameter rather than the field.
   */
  private void findParentOrg(OrganizationService organizationService, Set<OrganizationVo> orgs,
      String childOrgId) {
    OrganizationVo parent = organizationService.findByChild(childOrgId);
    if (parent == null) {
      return;
    }
    orgs.add(parent);
    findParentOrg(organizationService, orgs, parent.getId());
  }



  /**
   * Reads key from the Redisson map named by prefix; a missing or expired entry gives null, which
   * makes getPresetValue compute the value.
   */
  private Object getCacheValue(String key, String prefix) {
    RMapCache<String, Object> currentMap = redissonClient.getMapCache(prefix);
    if (currentMap == null) {
      return null;
    }
    return currentMap.get(key);
  }

  private void setCacheValue(String key, Object content, String prefix) {
    RMapCache<String, Object> currentMap = redissonClient.getMapCache(prefix);
    // Unlike the read path, a null map here is not skipped; Validate.notNull throws a
    // NullPointerException with this message.
    Validate.notNull(currentMap, "预制值：未获取到redis相关信息！");
    // The per-entry TTL makes each cached value expire ten minutes after it was written, however
    // often it is read.
    currentMap.put(key, content, MAX_CACHE_MIN, TimeUnit.MINUTES);
  }
}
