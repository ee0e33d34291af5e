/*
 * Manages roles and resolves the roles of a user on top of JPA repositories. create, update,
 * enable, disable and deleteByCodes change RoleEntity rows and their bindings. The find methods
 * return copies through toVo, toVos or toVoSet and give empty collections, or null for single
 * lookups, on blank input. findAllRoles merges roles from the account, the user's organizations
 * (optionally up the parent chain), enabled groups, and the main position with its level. It keeps
 * insertion order, drops duplicates and keeps only enabled roles.
 */
package com.torvevio.platform.rbac.server.starter.service.internal;

import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.starter.entity.RoleEntity;
import com.torvevio.platform.rbac.server.starter.entity.RoleExtendEntity;
import com.torvevio.platform.rbac.server.starter.repository.RoleExtendEntityRepository;
import com.torvevio.platform.rbac.server.starter.repository.RoleOrgMappingRepository;
import com.torvevio.platform.rbac.server.starter.repository.RolePositionLevelMappingRepository;
import com.torvevio.platform.rbac.server.starter.repository.RolePositionMappingRepository;
import com.torvevio.platform.rbac.server.starter.repository.RoleRepository;
import com.torvevio.platform.rbac.server.starter.repository.RoleUserGroupMappingRepository;
import com.torvevio.platform.rbac.server.starter.repository.RoleUserMappingRepository;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.user.common.service.organization.OrganizationService;
import com.torvevio.platform.user.common.service.position.PositionService;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.OrganizationVo;
import com.torvevio.platform.user.common.vo.PositionVo;
import com.torvevio.platform.user.common.vo.UserGroupVo;
import com.torvevio.platform.user.common.vo.UserVo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.util.CollectionUtils;

/**
 * 角色服务（rbac v1）的默认实现，由 RbacServerStarterAutoConfiguration 声明为 bean。
 * 用户拥有的角色 = 直接绑定到账号的角色 + 所属组织机构（type 为 0 时含上级组织机构）的角色 + 所属可用用户组的角色
 * + 主岗位及其职级的角色，只取可用（tstatus=1）的角色。
 */
public class RoleServiceImpl implements RoleService {

  @Autowired
  private RoleRepository roleRepository;
  @Autowired
  private RoleUserMappingRepository roleUserMappingRepository;
  @Autowired
  private RoleOrgMappingRepository roleOrgMappingRepository;
  @Autowired
  private RoleUserGroupMappingRepository roleUserGroupMappingRepository;
  @Autowired
  private RolePositionMappingRepository rolePositionMappingRepository;
  @Autowired
  private RolePositionLevelMappingRepository rolePositionLevelMappingRepository;
  @Autowired
  private RoleExtendEntityRepository roleExtendEntityRepository;
  @Autowired
  @Qualifier("nebulaToolkitService")
  private NebulaToolkitService nebulaToolkitService;
  @Autowired
  @Lazy
  private UserService userService;
  @Autowired
  @Lazy
  private OrganizationService organizationService;
  @Autowired
  @Lazy
  private PositionService positionService;

  private RoleVo toVo(RoleEntity role) {
    // Null in gives null out. The "parent" entry in the whitelist has the parent role copied along
    // with the role.
    return role == null ? null
        : nebulaToolkitService.copyObjectByWhiteList(role, RoleVo.class, HashSet.class, ArrayList.class, "parent");
  }

  /**
   * Null or empty input gives a new mutable list. Otherwise the copy is collected into a
   * LinkedHashSet, keeping source order, and then into an ArrayList.
   */
  private List<RoleVo> toVos(Collection<RoleEntity> roles) {
    if (CollectionUtils.isEmpty(roles)) {
      return new ArrayList<>();
    }
    return new ArrayList<>(nebulaToolkitService.copyCollectionByWhiteList(roles, RoleEntity.class, RoleVo.class,
        LinkedHashSet.class, ArrayList.class, "parent"));
  }

  private Set<RoleVo> toVoSet(Collection<RoleEntity> roles) {
    // Wraps toVos in a LinkedHashSet so the set keeps the repository's order.
    return new LinkedHashSet<>(toVos(roles));
  }

  @Override
  @Transactional
  public RoleVo create(RoleVo role) {
    Validate.notNull(role, "角色信息不能为空!");
    // A preset id is rejected, so create can never overwrite an existing role.
    Validate.isTrue(StringUtils.isBlank(role.getId()), "创建角色时不能指定id!");
    Validate.notBlank(role.getRoleCode(), "角色编码不能为空!");
    Validate.notBlank(role.getRoleName(), "角色名称不能为空!");
    // Both the code and the name must be unused; each is looked up before anything is saved.
    Validate.isTrue(roleRepository.findByRoleCode(role.getRoleCode()) == null, "当前设定的角色编号（role code）已经被使用，请更换!");
    Validate.isTrue(CollectionUtils.isEmpty(roleRepository.findByRoleNames(Collections1.of(role.getRoleName()))),
        "当前设定的角色名称（role name）已经被使用，请更换!");
    RoleEntity entity = new RoleEntity();
    entity.setRoleCode(role.getRoleCode());
    entity.setRoleName(role.getRoleName());
    // Defaults: a blank comment becomes "[未填写]", a null isDeny becomes false and a null tstatus
    // becomes enabled.
    entity.setComment(StringUtils.isBlank(role.getComment()) ? "[未填写]" : role.getComment());
    entity.setRoleType(role.getRoleType());
    entity.setIsDeny(role.getIsDeny() == null ? Boolean.FALSE : role.getIsDeny());
    entity.setTstatus(role.getTstatus() == null ? NormalStatusEnum.ENABLE.getStatus() : role.getTstatus());
    entity.setCreateDate(new Date());
    entity.setParent(findParent(role));
    roleRepository.save(entity);
    // The caller's vo is returned with its id and createDate filled in; its other fields stay as
    // passed.
    role.setId(entity.getId());
    role.setCreateDate(entity.getCreateDate());
    return role;
  }

  private RoleEntity findParent(RoleVo role) {
    // A null parent or a blank parent id means no parent. A non-blank id must exist, or the call
    // throws.
    if (role.getParent() == null || StringUtils.isBlank(role.getParent().getId())) {
      return null;
    }
    RoleEntity parent = roleRepository.findById(role.getParent().getId()).orElse(null);
    Validate.notNull(parent, "未找到指定的父级角色!");
    return parent;
  }

  @Override
  @Transactional
  public RoleVo update(RoleVo role) {
    Validate.notNull(role, "角色信息不能为空!");
    Validate.notBlank(role.getId(), "修改角色时必须指定id!");
    RoleEntity entity = roleRepository.findById(role.getId()).orElse(null);
    Validate.notNull(entity, "未找到指定的角色信息，请检查!!");
    // The name changes only when it is non-blank and different, and uniqueness is checked only
    // then, so resending the current name passes.
    if (StringUtils.isNotBlank(role.getRoleName()) && !role.getRoleName().equals(entity.getRoleName())) {
      Validate.isTrue(CollectionUtils.isEmpty(roleRepository.findByRoleNames(Collections1.of(role.getRoleName()))),
          "当前设定的角色名称（role name）已经被使用，请更换!");
      entity.setRoleName(role.getRoleName());
    }
    // Null fields keep their stored values, while an empty comment string is still written.
    if (role.getComment() != null) {
      entity.setComment(role.getComment());
    }
    if (role.getRoleType() != null) {
      entity.setRoleType(role.getRoleType());
    }
    if (role.getIsDeny() != null) {
      entity.setIsDeny(role.getIsDeny());
    }
    if (role.getTstatus() != null) {
      entity.setTstatus(role.getTstatus());
    }
    // A parent with a blank id makes findParent return null, which clears the parent; a null
    // parent leaves it untouched.
    if (role.getParent() != null) {
      RoleEntity parent = findParent(role);
      Set<String> visited = new HashSet<>();
      // Walks up from the new parent and rejects the update on reaching this role. For example, if
      // C's parent is B and B's parent is A, making C the parent of A visits C, B, A and fails.
      // The visited set stops the walk if the chain already loops.
      for (RoleEntity current = parent; current != null && visited.add(current.getId()); current = current.getParent()) {
        Validate.isTrue(!current.getId().equals(entity.getId()), "角色的父级不能是自己或自己的下级角色!");
      }
      entity.setParent(parent);
    }
    entity.setModifyDate(new Date());
    roleRepository.save(entity);
    return toVo(entity);
  }

  /**
   * Every id must exist. The first missing id throws, and the transactional callers then roll back
   * the status changes already made.
   */
  private void changeStatus(String[] roleIds, Integer status) {
    Validate.isTrue(roleIds != null && roleIds.length > 0, "至少指定一个角色!");
    for (String roleId : roleIds) {
      RoleEntity entity = roleRepository.findById(roleId).orElse(null);
      Validate.notNull(entity, "未找到指定的角色信息，请检查!!");
      entity.setTstatus(status);
      entity.setModifyDate(new Date());
      roleRepository.save(entity);
    }
  }

  @Override
  @Transactional
  public void enable(String[] roleIds) {
    changeStatus(roleIds, NormalStatusEnum.ENABLE.getStatus());
  }

  @Override
  @Transactional
  public void disable(String[] roleIds) {
    changeStatus(roleIds, NormalStatusEnum.DISABLE.getStatus());
  }

  @Override
  public RoleVo findById(String id) {
    // A blank id returns null instead of throwing.
    if (StringUtils.isBlank(id)) {
      return null;
    }
    return toVo(roleRepository.findById(id).orElse(null));
  }

  @Override
  public List<RoleVo> findByStatus(Integer status) {
    // A null status returns an empty list rather than querying.
    if (status == null) {
      return new ArrayList<>();
    }
    return toVos(roleRepository.findByTstatus(status));
  }

  /**
   * @param type 0：同时包括所属组织机构的各级上级组织机构绑定的角色；其它：只包括所属组织机构本身的角色
   */
  @Override
  public List<RoleVo> findAllByUserId(String userId, Integer type) {
    // A blank id or an unknown user gives an empty list.
    if (StringUtils.isBlank(userId)) {
      return new ArrayList<>();
    }
    UserVo user = userService.findDetailsById(userId);
    if (user == null) {
      return new ArrayList<>();
    }
    return toVos(findAllRoles(user, type));
  }

  @Override
  public List<RoleVo> findAllByUserAccount(String userAccount) {
    if (StringUtils.isBlank(userAccount)) {
      return new ArrayList<>();
    }
    UserVo user = userService.findByAccount(userAccount);
    if (user == null) {
      return new ArrayList<>();
    }
    // The user is reloaded through findDetailsById, the same loader findAllByUserId uses, before
    // roles are resolved. Type 0 is passed, so parent organizations are always included here.
    user = userService.findDetailsById(user.getId());
    return toVos(findAllRoles(user, 0));
  }

  private Set<RoleEntity> findAllRoles(UserVo user, Integer type) {
    // Direct account roles go in first. The LinkedHashSet keeps the order account, organization,
    // group, position, and an entity added twice stays once.
    Set<RoleEntity> roles = new LinkedHashSet<>(roleRepository.findByUserAccount(user.getAccount()));
    // 所属组织机构（及上级组织机构）
    Set<String> orgCodes = new HashSet<>();
    if (!CollectionUtils.isEmpty(user.getOrgs())) {
      for (OrganizationVo org : user.getOrgs()) {
        OrganizationVo current = org;
        Set<String> visited = new HashSet<>();
        // The visited set of ids stops the walk if the parent chain loops.
        while (current != null && visited.add(current.getId())) {
          // A null tstatus counts as enabled. A disabled organization is skipped, but its parents
          // are still visited when type is 0. For example, a user in disabled X under enabled Y
          // still gets Y's roles.
          if (current.getTstatus() == null || NormalStatusEnum.ENABLE.getStatus().equals(current.getTstatus())) {
            orgCodes.add(current.getCode());
          }
          // Any type other than 0, including null, stops after the organization itself.
          if (type == null || type != 0) {
            break;
          }
          OrganizationVo details = organizationService.findDetailsById(current.getId());
          // The parent is taken from the reloaded details, not from the organization in the user's
          // list.
          current = details == null ? null : details.getParent();
        }
      }
    }
    if (!orgCodes.isEmpty()) {
      roles.addAll(roleRepository.findByOrgCodes(orgCodes));
    }
    // 所属的可用用户组
    if (!CollectionUtils.isEmpty(user.getGroups())) {
      // Groups with a null tstatus count as enabled.
      Set<String> groupCodes = user.getGroups().stream()
          .filter(g -> g.getTstatus() == null || NormalStatusEnum.ENABLE.getStatus().equals(g.getTstatus()))
          .map(UserGroupVo::getGroupCode).collect(Collectors.toSet());
      if (!groupCodes.isEmpty()) {
        roles.addAll(roleRepository.findByGroupCodes(groupCodes));
      }
    }
    // 主岗位及其职级
    PositionVo mainPosition = positionService.findMainPositionByUserId(user.getId());
    // Only the main position and its level add roles here.
    if (mainPosition != null) {
      roles.addAll(roleRepository.findByPositionCodes(Collections1.of(mainPosition.getCode())));
      PositionVo details = positionService.findDetailsById(mainPosition.getId());
      // The level comes from the position details, and a level without a code adds nothing.
      if (details != null && details.getPositionLevel() != null && details.getPositionLevel().getCode() != null) {
        roles.addAll(roleRepository.findByPositionLevelCodes(Collections1.of(details.getPositionLevel().getCode())));
      }
    }
    // A role counts only if its tstatus equals enabled; a role with null status is dropped, unlike
    // organizations and groups.
    return roles.stream().filter(r -> NormalStatusEnum.ENABLE.getStatus().equals(r.getTstatus()))
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @Override
  public List<RoleVo> findByCompetenceId(String id) {
    if (StringUtils.isBlank(id)) {
      return new ArrayList<>();
    }
    return toVos(roleRepository.findByCompetenceId(id));
  }

  @Override
  public Set<RoleVo> findByIds(List<String> ids) {
    if (CollectionUtils.isEmpty(ids)) {
      return new LinkedHashSet<>();
    }
    return toVoSet(roleRepository.findByIds(ids));
  }

  /**
   * 所有角色，各自带上父级角色
   */
  @Override
  public Set<RoleVo> findRoleTree() {
    return toVoSet(roleRepository.findAllWithParent());
  }

  @Override
  public Page<RoleVo> findByConditions(InvokeParams condition, Pageable pagination) {
    // Without a pageable the first page of 50 is used.
    Pageable pageable = pagination == null ? PageRequest.of(0, 50) : pagination;
    Map<String, Object> conditions = condition == null || condition.getInvokeParams() == null
        ? new HashMap<>() : condition.getInvokeParams();
    Page<RoleEntity> page = roleRepository.findByConditions(conditions, pageable);
    // Only the content is converted; the total comes from the repository page.
    return new PageImpl<>(toVos(page.getContent()), pageable, page.getTotalElements());
  }

  @Override
  public RoleVo findByCode(String code) {
    if (StringUtils.isBlank(code)) {
      return null;
    }
    return toVo(roleRepository.findByRoleCode(code));
  }

  /**
   * 直接绑定到用户账号的角色
   */
  @Override
  public Set<RoleVo> findByUserId(String userId) {
    if (StringUtils.isBlank(userId)) {
      return new LinkedHashSet<>();
    }
    // Goes from id to account and returns only roles bound directly to that account, not
    // organization, group or position roles.
    UserVo user = userService.findByUserId(userId);
    if (user == null) {
      return new LinkedHashSet<>();
    }
    return findByUserAccount(user.getAccount());
  }

  @Override
  public Set<RoleVo> findByUserAccount(String userAccount) {
    if (StringUtils.isBlank(userAccount)) {
      return new LinkedHashSet<>();
    }
    return toVoSet(roleRepository.findByUserAccount(userAccount));
  }

  @Override
  public Set<RoleVo> findByRoleNames(Set<String> roleNames) {
    if (CollectionUtils.isEmpty(roleNames)) {
      return new LinkedHashSet<>();
    }
    return toVoSet(roleRepository.findByRoleNames(roleNames));
  }

  @Override
  public List<RoleVo> findByOrgCode(String orgCode) {
    if (StringUtils.isBlank(orgCode)) {
      return new ArrayList<>();
    }
    return toVos(roleRepository.findByOrgCodes(Collections1.of(orgCode)));
  }

  @Override
  public Set<RoleVo> findByPositionCode(String positionCode) {
    if (StringUtils.isBlank(positionCode)) {
      return new LinkedHashSet<>();
    }
    return toVoSet(roleRepository.findByPositionCodes(Collections1.of(positionCode)));
  }

  @Override
  public List<RoleVo> findByGroupCode(String groupCode) {
    if (StringUtils.isBlank(groupCode)) {
      return new ArrayList<>();
    }
    return toVos(roleRepository.findByGroupCodes(Collections1.of(groupCode)));
  }

  @Override
  public List<RoleVo> findAll() {
    return toVos(roleRepository.findAllWithParent());
  }

  /**
   * 删除角色，连同它与账号、组织机构、用户组、岗位、职级、功能、按钮的绑定和角色扩展信息
   */
  @Override
  @Transactional
  public void deleteByCodes(String[] codes) {
    Validate.isTrue(codes != null && codes.length > 0, "至少指定一个角色编码!");
    // Each code must exist. A missing code throws, and the deletions for earlier codes in the same
    // call are rolled back.
    for (String code : codes) {
      RoleEntity role = roleRepository.findByRoleCode(code);
      Validate.notNull(role, "未找到角色：%s", code);
      // Every binding of the role is removed before the role row itself.
      roleUserMappingRepository.deleteByRoleCode(code);
      roleOrgMappingRepository.deleteByRoleCode(code);
      roleUserGroupMappingRepository.deleteByRoleCode(code);
      rolePositionMappingRepository.unbindRoleCode(code);
      rolePositionLevelMappingRepository.deleteByRoleCode(code);
      RoleExtendEntity roleExtend = roleExtendEntityRepository.findByRoleCode(code);
      if (roleExtend != null) {
        roleExtendEntityRepository.delete(roleExtend);
      }
      // The competence and button collections are emptied before the delete, so the role's links
      // to them go with it.
      role.getCompetences().clear();
      role.getButtons().clear();
      roleRepository.delete(role);
    }
  }

  @Override
  public Set<RoleVo> findByRoleCodes(Set<String> roleCodes) {
    if (CollectionUtils.isEmpty(roleCodes)) {
      return new LinkedHashSet<>();
    }
    return toVoSet(roleRepository.findByRoleCodes(roleCodes));
  }

  @Override
  public Page<RoleVo> findAll(Pageable pagination) {
    // Same default as findByConditions: the first page of 50.
    Pageable pageable = pagination == null ? PageRequest.of(0, 50) : pagination;
    Page<RoleEntity> page = roleRepository.findAll(pageable);
    return new PageImpl<>(toVos(page.getContent()), pageable, page.getTotalElements());
  }

  /** 单个值的集合 */
  private static final class Collections1 {
    /**
     * Returns a new mutable HashSet holding one value; a null value gives a set containing null.
     */
    static Set<String> of(String value) {
      Set<String> set = new HashSet<>();
      set.add(value);
      return set;
    }
  }
}
