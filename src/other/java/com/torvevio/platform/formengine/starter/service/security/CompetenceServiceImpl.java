/*
 * Manages competence records (a URI resource, its HTTP methods and a comment) and their links to
 * roles, and answers which URIs a user's roles may reach. Create and update validate the payload
 * before writing, status changes spread down the parent-child tree, and a delete is refused while
 * roles or children remain. Queries return value objects through the copy helper, or flat JSON
 * arrays built by buildParent. findByUrlResource loads the user's roles, pulls both menu and
 * non-menu competences for them, and flags each requested URI by exact or Spring path-pattern
 * match. The ignoreMethodCheckRoles field is shared by both role checks, and
 * findByViewItemAndRoleNamesAndStatus may overwrite it with a default.
 */
package com.torvevio.platform.formengine.starter.service.security;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.CompetenceEntity;
import com.torvevio.platform.formengine.entity.RoleEntity;
import com.torvevio.platform.formengine.entity.UserEntity;
import com.torvevio.platform.formengine.starter.repository.CompetenceRepository;
import com.torvevio.platform.formengine.starter.repository.RoleRepository;
import com.torvevio.platform.formengine.starter.repository.UserRepository;
import com.torvevio.platform.formengine.starter.service.KuiperToolkitService;
import com.torvevio.platform.rbac.server.service.CompetenceService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.vo.CompetenceVo;
import com.torvevio.platform.rbac.server.vo.RoleVo;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.internal.impldep.com.google.common.collect.Lists;
import org.gradle.internal.impldep.com.google.common.collect.Sets;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.util.PathMatcher;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 功能相关业务处理服务实现 *
 * 
 */
public class CompetenceServiceImpl implements CompetenceService {

	/**
	 * 功能信息数据层实例 *
	 */
	@Autowired
	private CompetenceRepository competenceRepository;
	/**
	 * 角色信息数据层实例 *
	 */
	@Autowired
	private RoleRepository roleRepository;
	/**
	 * 用户信息数据层实例 *
	 */
	@Autowired
	private UserRepository userRepository;

	/**
	 * 角色业务处理层 *
	 */
	@Autowired
	private RoleService roleService;
	
	/**
	 * 对象拷贝工具服务
	 */
	@Autowired
	private KuiperToolkitService kuiperToolkitService;

	/**
	 * 配置文件中配置的功能可以跳过验证的操作角色，多个角色名称必须以","进行分割 *
	 */
	@Value("${author.ignoreMethodCheckRoles}")
	private String[] ignoreMethodCheckRoles;

	/**
	 * spring mvc 注解与方法的映射关系 *
	 */
	@Autowired
	private RequestMappingHandlerMapping requestMappingHandlerMapping;

	/**
	 * 创建功能信息实现方法 *
	 */
	@Override
	@Transactional
	public CompetenceVo create(CompetenceVo comp) {
		/*
		 * 期望至少得到如下参数：
		 * String resource;		(功能对应的uri)
		 * String methods;		(功能可用的方式，多个方法以","分割)
		 * String comment;		(功能的备注)
		 */
		this.validCompetence(comp);

		// Clearing the id keeps any caller-supplied key out of the new entity. The methods are
		// upper-cased, so "get,post" is stored as "GET,POST". New records start enabled (tstatus
		// 1), with create and modify dates both set to now.
		comp.setId(null);
		comp.setMethods(comp.getMethods().toUpperCase());
		comp.setTstatus(1);
		comp.setCreateDate(new Date());
		comp.setModifyDate(new Date());

		CompetenceEntity competenceEntity = kuiperToolkitService.copyObjectByWhiteList(comp, CompetenceEntity.class, HashSet.class, ArrayList.class);
		
		competenceRepository.save(competenceEntity);
		
		// The id is read back from the saved entity, so the caller's VO carries the key the entity
		// holds after the save.
		comp.setId(competenceEntity.getId());
		return comp;
	}

	/**
	 * Each element goes through create in list order, so each is validated and saved in turn, and
	 * the first invalid element stops the loop with a Validate exception. The list passed in is
	 * returned, with its elements' ids set by create.
	 */
	@Transactional
	public List<CompetenceVo> createAll(List<CompetenceVo> comps) {
		Validate.isTrue(comps != null && !comps.isEmpty(), "批量添加功能时，必须进行批量传参");
		for (CompetenceVo competenceVo : comps) {
			create(competenceVo);
		}
		return comps;
	}

	/**
	 * 修改功能信息实现方法 *
	 */
	@Override
	@Transactional
	public CompetenceVo update(CompetenceVo comp) {
		Validate.notNull(comp, "必须传入需要修改的功能信息!!");
		String compId = comp.getId();
		Validate.notBlank(compId, "错误的功能信息编号，请检查!!");

		// 修改操作不将对象属性直接拷贝到PO对象中，而是手工进行属性赋值
		// 这个之行代码，是为了校验，不是为了获得校验后的数据。
		this.validCompetence(comp);
		
		// The lookup comes after validation, so a bad payload fails before any database read. Only
		// resource, methods, comment, sortIndex, icon and modifyDate are copied; status, parent,
		// roles and createDate keep their stored values.
		CompetenceEntity currentComp = competenceRepository.findOne(compId);
		
		Validate.notNull(currentComp, "id为%s的功能对象在数据库中不存在！", comp.getId());
		
		currentComp.setResource(comp.getResource());
		currentComp.setMethods(comp.getMethods());
		currentComp.setComment(comp.getComment());
		currentComp.setSortIndex(comp.getSortIndex());
		currentComp.setIcon(comp.getIcon());
		currentComp.setModifyDate(new Date());

		// Upper-casing is applied to the entity only, so the VO returned below still holds methods
		// exactly as the caller passed them.
		currentComp.setMethods(currentComp.getMethods().toUpperCase());
		
		competenceRepository.saveAndFlush(currentComp);
		return comp;
	}

	/**
	 * Resource may be an empty string but not null, while methods and comment must contain
	 * non-whitespace text. Validate throws on the first check that fails.
	 */
	private void validCompetence(CompetenceVo comp) {
		Validate.notNull(comp, "功能对象不能为空！");
		String resource = comp.getResource();
		Validate.notNull(resource, "功能URL串不能为空! 如果没有功能的url，请传递空字符串!");
		String method = comp.getMethods();
		Validate.notBlank(method, "方法描述不能为空！");
		String comment = comp.getComment();
		Validate.notBlank(comment, "功能备注不能为空！");
	}

	/**
	 * 更新功能状态实现方法 *
	 */
	@Override
	@Transactional
	public CompetenceVo updateStatus(String id, Boolean flag) {
		// Both an empty id and a null flag are rejected before any lookup.
		if (StringUtils.isEmpty(id) || flag == null) {
			throw new IllegalArgumentException("updateStatus操作时参数错误！");
		}
		CompetenceEntity competence = this.recursiveUpdateStatus(id, flag);
		CompetenceVo vo = kuiperToolkitService.copyObjectByWhiteList(competence, CompetenceVo.class, HashSet.class, ArrayList.class);
		return vo;
	}

	/**
	 * 根据id更新当前对象和所有子节点的状态 *
	 */
	private CompetenceEntity recursiveUpdateStatus(String parentCompetenceId, Boolean flag) {
		// Depth-first: the node is saved before its children are loaded, and each child's whole
		// subtree finishes before the next sibling starts. For A with children B and C, where B
		// has child D, the order is A, B, D, C. Only the top entity is returned, and a missing id
		// at any level throws.
		CompetenceEntity competenceEntity = competenceRepository.findOne(parentCompetenceId);
		Validate.notNull(competenceEntity, "对象不存在！");

		// true maps to status 1 (enabled) and false to 0.
		if (flag == true) {
			competenceEntity.setTstatus(1);
		} else if (flag == false) {
			competenceEntity.setTstatus(0);
		}
		competenceEntity.setModifyDate(new Date());

		competenceRepository.save(competenceEntity);
		List<CompetenceEntity> childList = competenceRepository.findByParentId(parentCompetenceId);
		for (int index = 0; childList != null && index < childList.size(); index++) {
			recursiveUpdateStatus(childList.get(index).getId(), flag);
		}
		return competenceEntity;
	}

	/**
	 * 绑定指定角色和当前功能信息实现方法 *
	 */
	@Override
	@Transactional
	public void bindCompetence(String roleId, String[] competenceIds) {
		// The role is checked once; then every listed competence id must exist. A pair is bound
		// only when countByRoleIdAndCompetenceId reports zero, so pairs already linked are skipped
		// instead of being inserted again.
		Validate.notBlank(roleId, "进行功能和角色绑定时，必须指定当前角色编号!!");
		RoleEntity currentRole = roleRepository.findOne(roleId);
		Validate.notNull(currentRole, "没有发现指定的角色信息");
		Validate.isTrue(competenceIds != null && competenceIds.length > 0, "进行功能和角色绑定时，必须至少指定一个功能编号!!");
		for (String competenceId : competenceIds) {
			CompetenceEntity currentCompetence = competenceRepository.findOne(competenceId);
			Validate.notNull(currentCompetence, "没有发现指定的功能信息[%s]，请检查!!", competenceId);
			int count = competenceRepository.countByRoleIdAndCompetenceId(roleId, competenceId);
			if (count == 0) {
				competenceRepository.bindCompetence(roleId, competenceId);
			}
		}
	}

	@Override
	@Transactional
	public void unbindCompetence(String roleId, String[] competenceIds) {
		// Unlike bind, there is no count check, and every listed id must still exist or the loop
		// stops with a Validate exception.
		Validate.notBlank(roleId, "进行功能和角色解绑时，必须指定当前角色编号!!");
		RoleEntity currentRole = roleRepository.findOne(roleId);
		Validate.notNull(currentRole, "没有发现指定的角色信息");
		Validate.isTrue(competenceIds != null && competenceIds.length > 0, "进行功能和角色解绑时，必须至少指定一个功能编号!!");
		for (String competenceId : competenceIds) {
			CompetenceEntity currentCompetence = competenceRepository.findOne(competenceId);
			Validate.notNull(currentCompetence, "没有发现指定的功能信息[%s]，请检查!!", competenceId);
			competenceRepository.unbindCompetence(roleId, competenceId);
		}
	}

	@Override
	@Transactional
	public void deleteById(String competenceId) {
		// Deletion is refused while any role is attached or any child exists, so a tree has to be
		// removed from its leaves upward.
		Validate.notBlank(competenceId, "删除功能时，指定的功能编号必须传递!!");
		CompetenceEntity currentCompetence = competenceRepository.findOne(competenceId);
		Validate.notNull(currentCompetence, "未发现指定功能编号的功能，请检查参数!!");

		Set<RoleEntity> roles = currentCompetence.getRoles();
		Validate.isTrue(roles == null || roles.isEmpty(), "指定的功能已经绑定角色，不能进行删除!!");

		List<CompetenceEntity> childs = competenceRepository.findByParentId(competenceId);
		Validate.isTrue(childs == null || childs.isEmpty(), "指定的功能存在子级功能，不能进行删除!!");

		competenceRepository.delete(competenceId);
	}

	/**
	 * 功能资源的查询方法实现 若参数为NULL，则返回null
	 */
	@Override
	public JSONArray findByViewItem(Boolean viewItem) {
		// A null flag returns null, and so does an empty result, not an empty array.
		if (viewItem == null) {
			return null;
		}

		List<CompetenceEntity> dbResults = null;

		if (viewItem) {
			dbResults = competenceRepository.findByViewItem(1);
		} else {
			dbResults = competenceRepository.findByViewItem(0);
		}

		if (dbResults != null && !dbResults.isEmpty()) {
			return buildParent(dbResults);
		}
		return null;
	}

	@Override
	public JSONArray findByViewItemAndStatus(Boolean viewItem, Integer tstatus) {
		// Both arguments are required; a missing one or an empty result yields null.
		if (viewItem == null || tstatus == null) {
			return null;
		}
		List<CompetenceEntity> dbResults = null;
		if (viewItem) {
			dbResults = competenceRepository.findByViewItemAndStatus(1, tstatus);
		} else {
			dbResults = competenceRepository.findByViewItemAndStatus(0, tstatus);
		}

		if (dbResults != null && !dbResults.isEmpty()) {
			return buildParent(dbResults);
		}
		return null;
	}

	/**
	 * 功能URL和父功能的封装方法
	 */
	private JSONArray buildParent(List<CompetenceEntity> dbResults) {
		// Builds one flat JSON object per entity, in the order the list gives them. The parent is
		// reduced to an object holding only its id, and a root gets an explicit null "parent" key.
		// Roles are not included.
		JSONArray jsonResults = new JSONArray();
		for (CompetenceEntity competenceItem : dbResults) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("comment", competenceItem.getComment());
			jsonObject.put("resource", competenceItem.getResource());
			jsonObject.put("createDate", competenceItem.getCreateDate());
			jsonObject.put("id", competenceItem.getId());
			jsonObject.put("methods", competenceItem.getMethods());
			jsonObject.put("modifyDate", competenceItem.getModifyDate());
			jsonObject.put("sortIndex", competenceItem.getSortIndex());
			jsonObject.put("tstatus", competenceItem.getTstatus());
			jsonObject.put("viewItem", competenceItem.getViewItem());
			jsonObject.put("extractUri", competenceItem.getExtractUri());
			jsonObject.put("icon", competenceItem.getIcon());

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

	/**
	 * The principal is not used; the call delegates to the three-argument overload.
	 */
	@Override
	public JSONArray findByViewItemAndRoleNamesAndStatus(Boolean viewItem, String[] roleNames, Integer status,
			Principal principal) {
		return this.findByViewItemAndRoleNamesAndStatus(viewItem, roleNames, status);
	}

	/**
	 * 按角色名查询功能，拥有可跳过验证角色时返回null
	 */
	public JSONArray findByViewItemAndRoleNamesAndStatus(Boolean viewItem, String[] roleNames, Integer status) {
		// An empty or null role list gives an empty array. A null return is reserved to mean that
		// a skip-check role is present and every function is allowed.
		JSONArray jsonArr = new JSONArray();
		if (roleNames == null || roleNames.length == 0) {
			return jsonArr;
		}

		// The default ADMIN entry is written into the field itself, so later calls here and in
		// findByUrlResource see it.
		if (ignoreMethodCheckRoles == null || ignoreMethodCheckRoles.length == 0) {
			ignoreMethodCheckRoles = new String[] { "ADMIN" };
		}

		// Configured names are trimmed and compared ignoring case, so a configured " admin"
		// matches the role name "ADMIN".
		Set<String> checkRoles = Arrays.stream(ignoreMethodCheckRoles).map(StringUtils::trim).collect(Collectors.toSet());
		boolean flag = Arrays.stream(roleNames).anyMatch(e -> {
			return checkRoles.stream().anyMatch(x -> StringUtils.equalsIgnoreCase(e, x));
		});
		// 如果是管理员，其所有方法都有权限访问，所以直接跳过下列操作
		if (flag) {
			return null;
		}
		List<CompetenceEntity> competences = null;
		// viewItem is turned into 1 or 0, and a null status selects competences of any status.
		if (status != null) {// 按状态查询功能
			competences = competenceRepository.findByViewItemAndRoleNamesAndStatus(viewItem ? 1 : 0, roleNames, status);
		} else {// 查询全部功能
			competences = competenceRepository.findByViewItemAndRoleNames(viewItem ? 1 : 0, roleNames);
		}

		if (competences != null && !competences.isEmpty()) {
			return this.buildParent(competences);
		}

		return jsonArr;
	}

	/**
	 * 根据功能的URL查询功能对象 *
	 */
	public List<CompetenceVo> findByResource(String resource, Integer tstatus) {
		// A blank resource gives null; otherwise the list of matches, possibly empty, is copied
		// into a LinkedList.
		if (StringUtils.isBlank(resource)) {
			return null;
		}
		// 查询时，可以传递查询的启用状态，若为空，则忽略功能的启用状态查询
		List<CompetenceEntity> currentCompetences = null;
		if (tstatus != null) {
			currentCompetences = competenceRepository.findByResourceAndTstatus(resource, tstatus);
		} else {
			currentCompetences = competenceRepository.findByResource(resource);
		}
		Collection<CompetenceVo> competenceVos = kuiperToolkitService.copyCollectionByWhiteList(currentCompetences, CompetenceEntity.class, CompetenceVo.class, LinkedHashSet.class, ArrayList.class);
		return Lists.newLinkedList(competenceVos);
	}

	@Override
	public JSONArray findByUrlResource(String[] resources, Principal userPrincipal) {

		// The user is looked up by the principal's name before the argument checks below run.
		UserEntity currentUser = userRepository.findByAccount(userPrincipal.getName());

		JSONArray allCompetences = new JSONArray();

		Validate.isTrue(resources != null && resources.length > 0, "至少需要指定一个resources参数信息，请检查!!");
		Validate.notNull(currentUser, "未找到指定的用户信息，请检查!!");

		List<RoleVo> roles = roleService.findAllByUserId(currentUser.getId());
		Validate.isTrue(roles != null && !roles.isEmpty(), "未找到任何角色属性信心，请检查!!");

		Set<String> roleNames = roles.stream().map(RoleVo::getRoleName).collect(Collectors.toSet());

		Set<String> ignoreRoles = Sets.newHashSet(this.ignoreMethodCheckRoles);

		JSONArray results = new JSONArray();
		// A user holding any configured skip-check role gets every resource flagged true without a
		// lookup. Configured names are trimmed and the comparison ignores case.
		if (ignoreRoles != null && roleNames.stream().anyMatch(e -> ignoreRoles.stream().anyMatch(x -> StringUtils.equalsIgnoreCase(e, StringUtils.trim(x))))) {
			for (String resource : resources) {
				JSONObject node = new JSONObject();
				node.put("resource", resource);
				node.put("flag", true);
				results.add(node);
			}
			return results;
		}

		// 1、先找出所有的不显示菜单的角色申明的功能
		JSONArray noViewItemCompetences = this.findByViewItemAndRoleNamesAndStatus(false,
				roleNames.toArray(new String[0]), null, userPrincipal);// 需要查找不菜单功能的全部功能信息
		JSONArray viewItemCompetences = this.findByViewItemAndRoleNamesAndStatus(true,
				roleNames.toArray(new String[0]), null, userPrincipal);// 需要查找菜单功能的全部功能信息
		// Both lookups pass a null status, so disabled competences are included here; the enabled
		// filter is applied in the matching loop. Null results are skipped.
		if (noViewItemCompetences != null) {
			allCompetences.addAll(noViewItemCompetences);
		}
		if (viewItemCompetences != null) {
			allCompetences.addAll(viewItemCompetences);
		}
		// When the roles grant no competences at all, every requested resource is flagged false.
		if (allCompetences == null || allCompetences.isEmpty()) {
			for (String resource : resources) {
				JSONObject node = new JSONObject();
				node.put("resource", resource);
				node.put("flag", false);
				results.add(node);
			}
			return results;
		}

		// The path matcher comes from Spring MVC's handler mapping, so patterns follow the same
		// syntax as controller mappings. For example, a competence "/user/{id}" with extractUri 1
		// matched against "/user/42" gives {id=42} and counts as a match. A non-matching path
		// makes the matcher throw, and the empty catch treats that as no match.
		PathMatcher pathMatcher = requestMappingHandlerMapping.getPathMatcher();
		// The LinkedHashMap keeps request order, and a resource requested twice collapses into one
		// entry, so the result can be shorter than the input.
		Map<String, Boolean> resourceMapping = new LinkedHashMap<String, Boolean>();
		for (String resource : resources) {
			boolean matcher = false;
			for (int index = 0; index < allCompetences.size(); index++) {
				JSONObject competenceItem = allCompetences.getJSONObject(index);
				Integer extractUri = competenceItem.getInteger("extractUri");
				Integer tstatus = competenceItem.getInteger("tstatus");
				String currentResource = competenceItem.getString("resource");
				// Only enabled competences count. extractUri 1 uses pattern matching and 0 uses
				// exact string equality; any other value never matches. The first match ends the
				// inner loop.
				if (tstatus == 1) {
					if (extractUri == 1) {
						try {
							Map<String, String> pathMatcherMapping = pathMatcher
									.extractUriTemplateVariables(currentResource, resource);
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

		// Turns each map entry into a {resource, flag} object, in the order the resources were
		// first requested.
		Set<String> keys = resourceMapping.keySet();
		for (String resource : keys) {
			JSONObject node = new JSONObject();
			node.put("resource", resource);
			node.put("flag", resourceMapping.get(resource));
			results.add(node);
		}

		return results;
	}

	/**
	 * 根据条件查询功能相关信息实现方法 *
	 */
	@Override
	public Page<CompetenceVo> findByConditions(String comment, Pageable pageable) {
		// The comment filter is added only when it is non-blank. Without a pageable, the first
		// page of 50 rows is used.
		Map<String, Object> conditions = new HashMap<String, Object>();
		if (StringUtils.isNotBlank(comment)) {
			conditions.put("comment", comment);
		}
		if (pageable == null) {
			pageable = new PageRequest(0, 50);
		}
		Page<CompetenceEntity> competenceEntityPage = competenceRepository.queryPage(pageable, conditions);
		List<CompetenceEntity> competenceEntitys = competenceEntityPage.getContent();
		Page<CompetenceVo> competenceVoPage = null;
		// An empty page is rebuilt with a total of 0; otherwise the copied VOs keep the
		// repository's total element count.
		if (competenceEntitys != null && !competenceEntitys.isEmpty()) {
			Collection<CompetenceVo> competenceVos = kuiperToolkitService.copyCollectionByWhiteList(competenceEntitys, CompetenceEntity.class, CompetenceVo.class,
					LinkedHashSet.class, ArrayList.class);
			competenceVoPage = new PageImpl<CompetenceVo>(new ArrayList<CompetenceVo>(competenceVos), pageable,
					competenceEntityPage.getTotalElements());
		} else {
			competenceVoPage = new PageImpl<CompetenceVo>(Lists.<CompetenceVo> newArrayList(), pageable, 0);
		}
		return competenceVoPage;
	}

	/**
	 * 根据id查询功能 *
	 */
	public CompetenceVo findById(String competenceId) {
		// A blank id or an unknown id both give null rather than an exception.
		if (StringUtils.isBlank(competenceId)) {
			return null;
		}
		CompetenceEntity competence = competenceRepository.findOne(competenceId);
		if (competence == null) {
			return null;
		}
		return kuiperToolkitService.copyObjectByWhiteList(competence, CompetenceVo.class, LinkedHashSet.class, ArrayList.class);
	}

	/**
	 * 查询全部功能 *
	 */
	public List<CompetenceVo> findAll() {
		// With no rows at all, null is returned instead of an empty list.
		List<CompetenceEntity> competences = competenceRepository.findAll();
		if (competences != null && !competences.isEmpty()) {
			Collection<CompetenceVo> competenceVos = kuiperToolkitService.copyCollectionByWhiteList(competences, CompetenceEntity.class, CompetenceVo.class, LinkedHashSet.class, ArrayList.class);
			return Lists.newArrayList(competenceVos);
		}
		return null;
	}
}
