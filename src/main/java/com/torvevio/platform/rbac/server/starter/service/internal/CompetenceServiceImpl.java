/*
 * Stores, links and queries competence records (the menu and function entries of the RBAC module)
 * for the running application. Create and update validate a CompetenceVo, copy it onto an entity
 * and save it. Parent changes are checked for cycles, and status changes cascade down to every
 * child. Role binding goes through custom repository statements. The find methods turn entities
 * into VOs, or into flat JSON through buildParent. findByUrlResource combines the user's roles
 * with Spring's PathMatcher to flag each requested URL as allowed or not. All methods share the
 * injected repositories, the application name from platformContext and the configured
 * ignoreMethodCheckRoles list.
 */
package com.torvevio.platform.rbac.server.starter.service.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.rbac.server.enums.CompetenceTypeEnum;
import com.torvevio.platform.rbac.server.service.ButtonService;
import com.torvevio.platform.rbac.server.service.CompetenceService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.starter.entity.ButtonEntity;
import com.torvevio.platform.rbac.server.starter.entity.CompetenceEntity;
import com.torvevio.platform.rbac.server.starter.entity.RoleEntity;
import com.torvevio.platform.rbac.server.starter.repository.CompetenceRepository;
import com.torvevio.platform.rbac.server.starter.repository.RoleRepository;
import com.torvevio.platform.rbac.server.vo.ButtonVo;
import com.torvevio.platform.rbac.server.vo.CompetenceVo;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.util.CollectionUtils;
import org.springframework.util.PathMatcher;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * <p>
 * 功能定义
 * </p>
 *
 */

public class CompetenceServiceImpl implements CompetenceService {

  @Autowired
  private CompetenceRepository competenceRepository;

  @Autowired
  private RoleRepository roleRepository;

  @Autowired
  private RoleService roleService;

  @Autowired
  private UserService userService;

  @Autowired
  private ButtonService buttonService;

  @Autowired
  @Qualifier("nebulaToolkitService")
  private NebulaToolkitService nebulaToolkitService;

  /**
   * Role names read from the rbac.ignoreMethodCheckRoles property. A caller holding any of them
   * skips role filtering in findByViewItemAndRoleNamesAndStatus, and has every resource flagged
   * true in findByUrlResource.
   */
  @Value("${rbac.ignoreMethodCheckRoles}")
  private String[] ignoreMethodCheckRoles;

  /**
   * Used only for its PathMatcher, so stored URL templates are matched the same way the web layer
   * matches request mappings.
   */
  @Autowired
  private RequestMappingHandlerMapping requestMappingHandlerMapping;

  /**
   * Supplies the application name, which create stamps on each new record as projectName and which
   * most menu queries filter on.
   */
  @Autowired
  private PlatformContext platformContext;

  /**
   * JSON key under which buildParent and findByUrlResource place the URL of a record or of a
   * requested resource.
   */
  private static final String MESS_RESOURCE = "resource";

  @Override
  @Transactional
  public CompetenceVo create(CompetenceVo comp) {
    // Runs first, so a null comp fails inside validCompetence before getViewItem below is
    // dereferenced.
    validCompetence(comp);

    // Only entries whose viewItem equals the ENABLE status need a code, and that code must be
    // unique within the current application name; other entries skip both checks.
    if (comp.getViewItem().equals(NormalStatusEnum.ENABLE.getStatus())) {
      String code = comp.getCode();
      Validate.notNull(code, "菜单编码不能为空");
      long count =
        competenceRepository.countByCodeAndProjectName(comp.getCode(), platformContext.getAppName());
      Validate.isTrue(count == 0, "菜单编码不能重复");
    }
    // The id is cleared so that save always inserts a new row, even when the caller passed an
    // existing id.
    comp.setId(null);

    // Methods are stored uppercase, so "get,post" is saved as "GET,POST".
    comp.setMethods(comp.getMethods().toUpperCase());
    comp.setTstatus(NormalStatusEnum.ENABLE.getStatus());
    comp.setCreateDate(new Date());
    comp.setModifyDate(new Date());
    // A missing sort index defaults to 100; update applies the same default.
    if (comp.getSortIndex() == null) {
      comp.setSortIndex(100);
    }
    // The whitelist includes "parent", so the parent reference in the VO is carried onto the new
    // entity.
    CompetenceEntity competenceEntity = nebulaToolkitService.copyObjectByWhiteList(comp,
      CompetenceEntity.class, HashSet.class, ArrayList.class, "parent");
    // projectName comes from the context and never from the VO.
    competenceEntity.setProjectName(platformContext.getAppName());
    competenceRepository.save(competenceEntity);

    // The id generated by save is written back onto the caller's VO, which is also the object
    // returned.
    comp.setId(competenceEntity.getId());
    return comp;
  }

  /**
   * Each entry goes through create in turn, and the input list is returned with ids filled in. A
   * failing entry throws a runtime exception, so when this is called through the transactional
   * proxy the inserts already made roll back.
   */
  @Transactional
  public List<CompetenceVo> createAll(List<CompetenceVo> comps) {
    Validate.isTrue(comps != null && !comps.isEmpty(), "批量添加功能时，必须进行批量传参");
    for (CompetenceVo competenceVo : comps) {
      this.create(competenceVo);
    }
    return comps;
  }

  @Override
  @Transactional
  public CompetenceVo update(CompetenceVo comp) {
    Validate.notNull(comp, "必须传入需要修改的功能信息!!");
    String compId = comp.getId();
    Validate.notBlank(compId, "错误的功能信息编号，请检查!!");

    validCompetence(comp);

    Optional<CompetenceEntity> op = competenceRepository.findById(compId);
    Validate.isTrue(op.isPresent(),
      "id为%s的功能对象在数据库中不存在！", compId);
    CompetenceEntity currentComp = op.get();



    // For menu entries the comment must be unique in the application, excluding this record's own
    // id. The stored viewItem and code are not changed by update; comp's viewItem is only used for
    // this check.
    if (comp.getViewItem().equals(NormalStatusEnum.ENABLE.getStatus())) {
      long count = competenceRepository.countByCommentAndViewItemAndProjectNameExceptId(currentComp.getId(), comp.getComment(), platformContext.getAppName(), comp.getViewItem());
      Validate.isTrue(count == 0, "菜单备注名重复，请重新输入菜单名!!");
    }

    // Only the fields set below are overwritten; tstatus, code, viewItem, projectName and
    // createDate keep their stored values.
    currentComp.setResource(comp.getResource());
    currentComp.setMethods(comp.getMethods());
    currentComp.setComment(comp.getComment());
    currentComp.setDescription(comp.getDescription());
    currentComp.setType(comp.getType());
    if (comp.getSortIndex() == null) {
      currentComp.setSortIndex(100);
    } else {
      currentComp.setSortIndex(comp.getSortIndex());
    }
    currentComp.setIcon(comp.getIcon());
    currentComp.setModifyDate(new Date());
    // Methods are uppercased after copying, as in create.
    currentComp.setMethods(currentComp.getMethods().toUpperCase());
    CompetenceVo parent = comp.getParent();
    CompetenceEntity oldParent = currentComp.getParent();
    // The parent is relinked only when a parent is given and its id differs from the stored one.
    // The same id leaves the link untouched, and a null parent detaches the record to the root.
    if (parent != null && (oldParent == null || !oldParent.getId().equals(parent.getId()))) {
      CompetenceEntity entity = competenceRepository.findById(parent.getId()).orElse(null);
      Validate.notNull(entity, "未找到上级菜单");
      Validate.isTrue(!parent.getId().equals(currentComp.getId()), "不能将自身设置为上级菜单");
      // The stack is seeded with the current id, so walking upward from the new parent fails if it
      // reaches this record. Example: A is the parent of B, and A is updated with parent B; the
      // stack starts as {A}, B's parent is A, which is already in the stack, so the update is
      // rejected.
      Set<String> compStack = new HashSet<>();
      compStack.add(currentComp.getId());
      this.validCompetenceCircular(entity, compStack);
      currentComp.setParent(entity);
    } else if (parent == null) {
      currentComp.setParent(null);
    }
    // saveAndFlush writes immediately. The returned comp is the input, so it does not show the
    // defaulted sort index or the uppercased methods.
    competenceRepository.saveAndFlush(currentComp);
    return comp;

  }

  /**
   * Walks up the parent chain one ancestor per call, adding each id to compStack and failing on
   * the first repeat. It stops at a record without a parent, so recursion depth equals the chain
   * length.
   */
  private void validCompetenceCircular(CompetenceEntity competence, Set<String> compStack) {
    Validate.notNull(competence, "必须传入菜单信息");
    CompetenceEntity parent = competence.getParent();
    if (parent == null) {
      return;
    }
    Validate.isTrue(!compStack.contains(parent.getId()), "形成循环依赖，更新失败，请检查！");
    compStack.add(parent.getId());
    this.validCompetenceCircular(parent, compStack);
  }

  /**
   * Resource may be an empty string but not null. Methods and comment must be non-blank, viewItem
   * must be present, and a given parent must carry an id.
   */
  private void validCompetence(CompetenceVo comp) {
    Validate.notNull(comp, "功能对象不能为空！");

    String resource = comp.getResource();
    Validate.notNull(resource, "功能URL串不能为空! " + "如果没有功能的url，请传递空字符串!");
    String method = comp.getMethods();
    Validate.notBlank(method, "方法描述不能为空！");
    String comment = comp.getComment();
    Validate.notBlank(comment, "功能备注不能为空！");

    Validate.notNull(comp.getViewItem(), "功能项是否显示在菜单树中必传");
    // 设置了上级菜单时，上级菜单必须带有id
    if (comp.getParent() != null) {
      Validate.notBlank(comp.getParent().getId(), "设置上级菜单必须传入上级菜单id");
    }

  }

  @Override
  @Transactional
  public CompetenceVo updateStatus(String id, Boolean flag) {
    if (StringUtils.isEmpty(id) || flag == null) {
      throw new IllegalArgumentException("updateStatus操作时参数错误！");
    }
    // The status is applied to the whole subtree, and the VO of the top record is returned.
    CompetenceEntity competence = this.recursiveUpdateStatus(id, flag);
    return nebulaToolkitService.copyObjectByWhiteList(competence, CompetenceVo.class, HashSet.class, ArrayList.class);
  }

  /**
   * Sets tstatus to 1 for true and 0 otherwise, saves the record, then descends depth-first into
   * each child found by parent id. Every descendant ends with the same status; a missing id at any
   * level throws.
   */
  private CompetenceEntity recursiveUpdateStatus(String parentCompetenceId, Boolean flag) {
    Optional<CompetenceEntity> op = competenceRepository.findById(parentCompetenceId);
    Validate.isTrue(op.isPresent(), "对象不存在！");
    CompetenceEntity competenceEntity = op.get();
    if (Boolean.TRUE.equals(flag)) {
      competenceEntity.setTstatus(1);
    } else {
      competenceEntity.setTstatus(0);
    }
    competenceEntity.setModifyDate(new Date());
    competenceRepository.save(competenceEntity);

    List<CompetenceEntity> childList = competenceRepository.findByParentId(parentCompetenceId);
    for (int index = 0; childList != null && index < childList.size(); index++) {
      this.recursiveUpdateStatus(childList.get(index).getId(), flag);
    }
    return competenceEntity;
  }

  @Override
  @Transactional
  public void bindCompetence(String roleId, String[] competenceIds) {
    // The role must exist, and every id must exist and be a menu entry. Links already present are
    // skipped by counting first, so repeated calls do not insert duplicates. A bad id partway
    // through throws and rolls back the earlier inserts in this transaction.
    Validate.notBlank(roleId, "进行功能和角色绑定时，必须指定当前角色编号!!");
    Optional<RoleEntity> op = roleRepository.findById(roleId);
    Validate.isTrue(op.isPresent(), "没有发现指定的角色信息");
    Validate.isTrue(competenceIds != null && competenceIds.length > 0,
      "进行功能和角色绑定时，必须至少指定一个功能编号!!");
    for (String competenceId : competenceIds) {
      Optional<CompetenceEntity> opCompetence = competenceRepository.findById(competenceId);
      Validate.isTrue(opCompetence.isPresent(), "没有发现指定的功能信息[%s]，请检查!!", competenceId);
      // Only records whose viewItem equals the COMPETENCE_VIEW_ITEM_ONE type may be bound to a
      // role.
      Validate.isTrue(CompetenceTypeEnum.COMPETENCE_VIEW_ITEM_ONE.getType().equals(opCompetence.get().getViewItem()), "只能绑定菜单");
      int count = competenceRepository.countByRoleIdAndCompetenceId(roleId, competenceId);

      if (count == 0) {
        competenceRepository.bindCompetence(roleId, competenceId);
      }
    }
  }

  @Override
  @Transactional
  public void unbindCompetence(String roleId, String[] competenceIds) {
    Validate.notBlank(roleId, "进行功能和角色解绑时，必须指定当前角色编号!!");
    Optional<RoleEntity> op = roleRepository.findById(roleId);
    Validate.isTrue(op.isPresent(), "没有发现指定的角色信息");
    Validate.isTrue(competenceIds != null && competenceIds.length > 0,
      "进行功能和角色解绑时，必须至少指定一个功能编号!!");
    for (String competenceId : competenceIds) {
      Optional<CompetenceEntity> optional = competenceRepository.findById(competenceId);
      Validate.isTrue(optional.isPresent(), "没有发现指定的功能信息[%s]，请检查!!", competenceId);
      competenceRepository.unbindCompetence(roleId, competenceId);
    }
  }

  @Transactional
  public void unbindAllByRoleId(String roleId) {
    Validate.notBlank(roleId, "角色主键不能为空");
    List<CompetenceVo> competenceVos = this.findByRoleId(roleId);
    if (CollectionUtils.isEmpty(competenceVos)) {
      return;
    }
    String[] competenceIds = getCompetenceIds(competenceVos);
    this.unbindCompetence(roleId, competenceIds);
  }

  @Override
  @Transactional
  public void deleteById(String competenceId) {
    Validate.notBlank(competenceId, "删除功能时，指定的功能编号必须传递!!");
    Optional<CompetenceEntity> op = competenceRepository.findById(competenceId);
    Validate.isTrue(op.isPresent(), "未发现指定功能编号的功能，请检查参数!!");
    CompetenceEntity currentCompetence = op.get();
    Set<RoleEntity> roles = currentCompetence.getRoles();
    Validate.isTrue(roles == null || roles.isEmpty(), "指定的功能已经绑定角色，不能进行删除!!");
    // 删除菜单时，同时删除按钮
    Set<ButtonEntity> buttons = currentCompetence.getButtons();
    for (ButtonEntity button : buttons) {
      buttonService.deleteById(button.getId());
    }

    List<CompetenceEntity> childs = competenceRepository.findByParentId(competenceId);
    Validate.isTrue(childs == null || childs.isEmpty(), "指定的功能存在子级功能，不能进行删除!!");
    competenceRepository.delete(currentCompetence);
  }

  @Override
  public JSONArray findByViewItem(Boolean viewItem) {
    if (viewItem == null) {
      return null;
    }
    List<CompetenceEntity> dbResults;
    if (Boolean.TRUE.equals(viewItem)) {
      dbResults = competenceRepository.findByViewItem(1);
    } else {
      dbResults = competenceRepository.findByViewItem(0);
    }
    if (dbResults == null || dbResults.isEmpty()) {
      return null;
    }

    if (Boolean.TRUE.equals(viewItem) && !CollectionUtils.isEmpty(dbResults)) {
      dbResults = dbResults.stream().filter(r -> StringUtils.equals(r.getProjectName(), platformContext.getAppName())).collect(Collectors.toList());
    }
    return this.buildParent(dbResults);
  }

  @Override
  public JSONArray findByViewItemAndStatus(Boolean viewItem, Integer tstatus) {
    if (viewItem == null || tstatus == null) {
      return null;
    }
    List<CompetenceEntity> dbResults = null;
    if (Boolean.TRUE.equals(viewItem)) {
      dbResults = competenceRepository.findByViewItemAndStatus(1, tstatus);
    } else {
      dbResults = competenceRepository.findByViewItemAndStatus(0, tstatus);
    }
    if (dbResults == null || dbResults.isEmpty()) {
      return null;
    }
    if (Boolean.TRUE.equals(viewItem) && !CollectionUtils.isEmpty(dbResults)) {
      dbResults = dbResults.stream().filter(r -> StringUtils.equals(r.getProjectName(), platformContext.getAppName())).collect(Collectors.toList());
    }
    return this.buildParent(dbResults);
  }

  /**
   * Flattens each entity into a JSON object with fixed keys, keeping input order. The parent is
   * reduced to an object holding only its id, or null, so callers rebuild the tree by id.
   */
  private JSONArray buildParent(List<CompetenceEntity> dbResults) {
    JSONArray jsonResults = new JSONArray();
    for (CompetenceEntity competenceItem : dbResults) {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("comment", competenceItem.getComment());
      jsonObject.put("description", competenceItem.getDescription());
      jsonObject.put(MESS_RESOURCE, competenceItem.getResource());
      jsonObject.put("createDate", competenceItem.getCreateDate());
      jsonObject.put("id", competenceItem.getId());
      jsonObject.put("methods", competenceItem.getMethods());
      jsonObject.put("modifyDate", competenceItem.getModifyDate());
      jsonObject.put("sortIndex", competenceItem.getSortIndex());
      jsonObject.put("tstatus", competenceItem.getTstatus());
      jsonObject.put("viewItem", competenceItem.getViewItem());
      jsonObject.put("extractUri", competenceItem.getExtractUri());
      jsonObject.put("icon", competenceItem.getIcon());
      jsonObject.put("tag", competenceItem.getTag());
      jsonObject.put("type", competenceItem.getType());
      jsonObject.put("code", competenceItem.getCode());

      CompetenceEntity parent = competenceItem.getParent();


      if (parent != null) {
        JSONObject parentObject = new JSONObject();
        parentObject.put("id", parent.getId());
        jsonObject.put("parent", parentObject);
      } else {
        jsonObject.put("parent", null);
      }
      jsonResults.add(jsonObject);
    }
    return jsonResults;
  }

  @Override
  public JSONArray findByViewItemAndRoleNamesAndStatus(Boolean viewItem, String[] roleNames, Integer status) {
    // A null viewItem is treated as false (0) throughout. Example: with ignore roles {ADMIN} and
    // roleNames {ADMIN, USER}, the intersection is {ADMIN}, so the role filter is skipped and
    // every record of the viewItem, and of the status if one is given, is returned for the current
    // application.
    Validate.isTrue(roleNames != null && roleNames.length > 0, "要进行判定的角色信息必须传入");
    Sets.SetView<String> intersections =
        Sets.intersection(Sets.newHashSet(ignoreMethodCheckRoles), Sets.newHashSet(roleNames));
    List<CompetenceEntity> competences = null;
    if (!CollectionUtils.isEmpty(intersections)) {
      if (status != null) {
        competences = competenceRepository.findByViewItemAndStatus(Boolean.TRUE.equals(viewItem) ? 1 : 0, status);
      } else {
        competences = competenceRepository.findByViewItem(Boolean.TRUE.equals(viewItem) ? 1 : 0);
      }
      if (!CollectionUtils.isEmpty(competences)) {
        competences = competences.stream().filter(c -> StringUtils.equals(platformContext.getAppName(), c.getProjectName())).collect(Collectors.toList());
      }
      return this.buildParent(competences);
    }
    // With a status, the repository query is also scoped by project name. Without one, only roles
    // are filtered, and the stream below then keeps only the current application in both cases.
    if (status != null) {
      competences = competenceRepository.findByViewItemAndRoleNamesAndStatusAndProjectName(Boolean.TRUE.equals(viewItem) ? 1 : 0, roleNames, status, platformContext.getAppName());
    } else {
      competences = competenceRepository.findByViewItemAndRoleNames(Boolean.TRUE.equals(viewItem) ? 1 : 0, roleNames);
    }

    // An empty result here yields an empty array, whereas findByViewItem returns null in that
    // case.
    if (CollectionUtils.isEmpty(competences)) {
      return new JSONArray();
    }
    competences = competences.stream().filter(c -> StringUtils.equals(platformContext.getAppName(), c.getProjectName())).collect(Collectors.toList());
    return this.buildParent(competences);
  }

  /**
   * A blank resource gives an empty list, and a null tstatus means no status filter. The copy
   * whitelist omits "parent", unlike findAll.
   */
  public List<CompetenceVo> findByResource(String resource, Integer tstatus) {
    if (StringUtils.isBlank(resource)) {
      return Lists.newArrayList();
    }
    List<CompetenceEntity> currentCompetences = null;
    if (tstatus != null) {
      currentCompetences = competenceRepository.findByResourceAndTstatus(resource, tstatus);
    } else {
      currentCompetences = competenceRepository.findByResource(resource);
    }

    Collection<CompetenceVo> competenceVos =
      nebulaToolkitService.copyCollectionByWhiteList(currentCompetences, CompetenceEntity.class,
        CompetenceVo.class, LinkedHashSet.class, ArrayList.class);
    return Lists.newLinkedList(competenceVos);
  }

  public List<CompetenceVo> findByResourceLike(String resource, Integer tstatus) {
    if (StringUtils.isBlank(resource)) {
      return Lists.newArrayList();
    }
    // Unlike findByResource, a missing status defaults to 1, so only records with status 1 are
    // searched.
    if (tstatus == null) {
      tstatus = 1;
    }
    List<CompetenceEntity> currentCompetences =
      competenceRepository.findByResourceAndTstatusLike(resource, tstatus);
    Collection<CompetenceVo> competenceVos =
      nebulaToolkitService.copyCollectionByWhiteList(currentCompetences, CompetenceEntity.class,
        CompetenceVo.class, LinkedHashSet.class, ArrayList.class);
    return Lists.newLinkedList(competenceVos);
  }

  @Override
  public JSONArray findByUrlResource(String[] resources, Principal userPrincipal) {
    // The user is looked up by the principal's name before the resources array is validated.
    UserVo currentUser = userService.findByAccount(userPrincipal.getName());
    JSONArray allCompetences = new JSONArray();
    Validate.isTrue(resources != null && resources.length > 0, "至少需要指定一个resources参数信息，请检查!!");
    Validate.notNull(currentUser, "未找到指定的用户信息，请检查!!");
    List<RoleVo> roles = roleService.findAllByUserId(currentUser.getId(), 0);
    Validate.isTrue(roles != null && !roles.isEmpty(), "未找到任何角色属性信心，请检查!!");
    Set<String> roleNames = roles.stream().map(RoleVo::getRoleName).collect(Collectors.toSet());

    Set<String> ignoreRoles = Sets.newHashSet(ignoreMethodCheckRoles);
    JSONArray results = new JSONArray();
    // If the user holds any ignore role, every resource is flagged true without querying
    // competences.
    if (ignoreRoles == null || Sets.intersection(roleNames, ignoreRoles).isEmpty()) {
      // Both menu and non-menu records for the roles are fetched with no status filter; the loop
      // below keeps only those with status 1.
      JSONArray noViewItemCompetences = this.findByViewItemAndRoleNamesAndStatus(false,
        roleNames.toArray(new String[] {}), null);
      JSONArray viewItemCompetences = this.findByViewItemAndRoleNamesAndStatus(true,
        roleNames.toArray(new String[] {}), null);
      if (noViewItemCompetences != null) {
        allCompetences.addAll(noViewItemCompetences);
      }

      if (viewItemCompetences != null) {
        allCompetences.addAll(viewItemCompetences);
      }
      // When no record is bound to the roles, every requested resource is flagged false.
      if (CollectionUtils.isEmpty(allCompetences)) {
        for (String resource : resources) {
          JSONObject node = new JSONObject();
          node.put(MESS_RESOURCE, resource);
          node.put("flag", false);
          results.add(node);
        }
        return results;
      }
      PathMatcher pathMatcher = requestMappingHandlerMapping.getPathMatcher();
      // A LinkedHashMap keeps request order but collapses duplicate resources into one entry; the
      // two other branches emit one node per input entry.
      Map<String, Boolean> resourceMapping = new LinkedHashMap<>();
      // Each resource is tested against every record with tstatus 1 until one matches. With
      // extractUri 1 the stored value is a URI template: "/v1/user/{id}" matches "/v1/user/42",
      // giving {id=42}. With extractUri 0 only exact string equality counts. An exception from a
      // non-matching template is caught and counts as no match.
      for (String resource : resources) {
        boolean matcher = false;
        for (int index = 0; index < allCompetences.size(); index++) {
          JSONObject competenceItem = allCompetences.getJSONObject(index);
          Integer extractUri = competenceItem.getInteger("extractUri");
          Integer tstatus = competenceItem.getInteger("tstatus");
          String currentResource = competenceItem.getString(MESS_RESOURCE);
          if (tstatus == 1) {
            // 正常状态的菜单
            if (extractUri == 1) {
              try {
                Map<String, String> pathMatcherMapping =
                  pathMatcher.extractUriTemplateVariables(currentResource, resource);
                if (pathMatcherMapping != null) {
                  matcher = true;
                  break;
                }
              } catch (Exception e) {

              }
            } else if (extractUri == 0) {
              if (StringUtils.equals(currentResource, resource)) {
                matcher = true;
                break;
              }
            }
          }
        }
        resourceMapping.put(resource, matcher);
      }
      Set<String> keys = resourceMapping.keySet();
      for (String resource : keys) {
        JSONObject node = new JSONObject();
        node.put(MESS_RESOURCE, resource);
        node.put("flag", resourceMapping.get(resource));
        results.add(node);
      }
    } else {
      for (String resource : resources) {
        JSONObject node = new JSONObject();
        node.put(MESS_RESOURCE, resource);
        node.put("flag", true);
        results.add(node);
      }
    }
    return results;
  }

    @Override
    public Page<CompetenceVo> findByConditions(CompetenceVo competence, Pageable pageable) {
        // A null pageable defaults to the first page of 50. An empty page comes back as an empty
        // PageImpl with total 0.
        if (pageable == null) {
            pageable = PageRequest.of(0, 50);
        }
        Page<CompetenceEntity> competenceEntityPage = competenceRepository.findByConditions(pageable, competence);

        List<CompetenceEntity> competenceEntitys = competenceEntityPage.getContent();
        Page<CompetenceVo> competenceVoPage = null;
        if (!CollectionUtils.isEmpty(competenceEntitys)) {
            Collection<CompetenceVo> competenceVos = nebulaToolkitService.copyCollectionByWhiteList(competenceEntitys, CompetenceEntity.class, CompetenceVo.class, LinkedHashSet.class, ArrayList.class);
            competenceVoPage = new PageImpl(new ArrayList(competenceVos), pageable, competenceEntityPage.getTotalElements());
        } else {
            competenceVoPage = new PageImpl(Lists.newArrayList(), pageable, 0);
        }
        return competenceVoPage;
    }

    @Override
    public CompetenceVo findById(String competenceId) {
        // Returns null for a blank id or an unknown record instead of throwing.
        if (StringUtils.isBlank(competenceId)) {
            return null;
        }

        Optional<CompetenceEntity> op = competenceRepository.findById(competenceId);
        if (!op.isPresent()) {
            return null;
        }
        return nebulaToolkitService.copyObjectByWhiteList(op.get(), CompetenceVo.class, LinkedHashSet.class, ArrayList.class);
    }

  /**
   * Returns records of every application, with the parent copied; no rows give an empty list.
   */
  public List<CompetenceVo> findAll() {
    List<CompetenceEntity> competences = competenceRepository.findAll();
    if (competences != null && !competences.isEmpty()) {
      Collection<CompetenceVo> competenceVos =
        nebulaToolkitService.copyCollectionByWhiteList(competences, CompetenceEntity.class,
          CompetenceVo.class, LinkedHashSet.class, ArrayList.class,"parent");
      return Lists.newArrayList(competenceVos);
    }
    return Lists.newArrayList();
  }

  @Override
  public Set<CompetenceVo> findByButtonId(String buttonId) {
    if (StringUtils.isBlank(buttonId)) {
      return Sets.newHashSet();
    }
    // The copy leaves out the parent relation; a blank button id gives an empty set without a
    // query.
    Set<CompetenceEntity> competences = competenceRepository.findByButtonId(buttonId);
    Collection<CompetenceVo> competenceVos =
      nebulaToolkitService.copyCollectionByWhiteList(competences, CompetenceEntity.class,
        CompetenceVo.class, LinkedHashSet.class, ArrayList.class);
    return Sets.newHashSet(competenceVos);
  }

  @Override
  public Set<CompetenceVo> findByUserId(String userId) {
    if (StringUtils.isBlank(userId)) {
      return Sets.newHashSet();
    }
    Set<CompetenceVo> competenceVos = new HashSet<>();
    // Goes through the buttons granted to the user, then collects the competences of each button,
    // issuing one repository query per button.
    Set<ButtonVo> buttonVos = buttonService.findByUserId(userId);
    for (ButtonVo button : buttonVos) {
      Set<CompetenceVo> competences = this.findByButtonId(button.getId());
      if (!CollectionUtils.isEmpty(competences)) {
        competenceVos.addAll(competences);
      }
    }
    return competenceVos;
  }

  public CompetenceVo findByCommentAndViewItemAndParent(String comment, int viewItem,
                                                        String parentId) {
    // Both comment and parentId must be non-blank. The application check applies only when
    // viewItem is 1; records with other viewItems are returned whatever their project.
    if (StringUtils.isAnyBlank(comment, parentId)) {
      return null;
    }
    CompetenceEntity competence =
      competenceRepository.findByCommentAndViewItemAndParent(comment, viewItem, parentId);

    // 判定当前项目是否与菜单所属项目相符
    if (competence != null && viewItem == 1) {
      competence = StringUtils.equals(competence.getProjectName(), platformContext.getAppName()) ? competence : null;
    }
    return competence == null ? null : nebulaToolkitService
      .copyObjectByWhiteList(competence, CompetenceVo.class, HashSet.class, ArrayList.class);
  }

  /**
   * Same as the parent lookup, for records without a parent.
   */
  public CompetenceVo findByCommentAndViewItemAndNullParent(String comment, int viewItem) {
    if (StringUtils.isBlank(comment)) {
      return null;
    }
    CompetenceEntity competence =
      competenceRepository.findByCommentAndViewItemAndNullParent(comment, viewItem);

    // 判定当前项目是否与菜单所属项目相符
    if (competence != null && viewItem == 1) {
      competence = StringUtils.equals(competence.getProjectName(), platformContext.getAppName()) ? competence : null;
    }
    return competence == null ? null : nebulaToolkitService
      .copyObjectByWhiteList(competence, CompetenceVo.class, HashSet.class, ArrayList.class);
  }

  public CompetenceVo findByResourceAndMethods(String resource, String methods) {
    if (StringUtils.isAnyBlank(resource, methods)) {
      return null;
    }
    // Scoped to the current application; the methods string is passed as given, while stored
    // values are uppercase.
    CompetenceEntity competence = competenceRepository
      .findByResourceAndMethodsAndProjectName(resource, methods, platformContext.getAppName());
    return competence == null ? null : nebulaToolkitService
      .copyObjectByWhiteList(competence, CompetenceVo.class, HashSet.class, ArrayList.class);
  }

    public long count() {
        // Counts rows of every application, unlike countByViewItem, which is scoped to the current
        // one.
        return competenceRepository.count();
    }

    @Override
    public List<CompetenceVo> findAllByConditions(CompetenceVo competence) {
        // Empty results give an empty list; the copy includes "parent".
        List<CompetenceEntity> competences = competenceRepository.findAllByConditions(competence);
        if (CollectionUtils.isEmpty(competences)) {
            return Lists.newArrayList();
        }
        Collection<CompetenceVo> competenceVos = nebulaToolkitService.copyCollectionByWhiteList(competences, CompetenceEntity.class, CompetenceVo.class, LinkedHashSet.class, ArrayList.class,"parent");
        return Lists.newArrayList(competenceVos);
    }

  public long countByViewItem(int viewItem) {
    return competenceRepository.countByViewItemAndProjectName(viewItem, platformContext.getAppName());
  }

  public List<CompetenceVo> findByRoleId(String roleId) {
    if (StringUtils.isBlank(roleId)) {
      return Lists.newArrayList();
    }
    List<CompetenceEntity> competenceEntities = competenceRepository.findByRoleId(roleId);
    if (CollectionUtils.isEmpty(competenceEntities)) {
      return Lists.newArrayList();
    }
    Collection<CompetenceVo> competenceVos = nebulaToolkitService.copyCollectionByWhiteList(competenceEntities, CompetenceEntity.class, CompetenceVo.class, LinkedHashSet.class, ArrayList.class, "parent");
    return Lists.newArrayList(competenceVos);
  }

  /**
   * Keeps list order; a blank id throws, so no blank id reaches the unbind statement.
   */
  private String[] getCompetenceIds(List<CompetenceVo> competenceVos) {
    Validate.notEmpty(competenceVos, "绑定的菜单为空，请检查");
    String[] competenceIdArray = new String[competenceVos.size()];
    int i = 0;
    for (CompetenceVo competence : competenceVos) {
      String id = competence.getId();
      Validate.notBlank(id, "绑定的菜单主键数据有误，请检查");
      competenceIdArray[i] = id;
      i++;
    }
    return competenceIdArray;
  }

}
