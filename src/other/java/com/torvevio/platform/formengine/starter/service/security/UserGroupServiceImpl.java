/*
 * Manages user groups for the RBAC service: it creates groups, edits their descriptions, toggles
 * their status, links groups to users and roles, and looks groups up. Each write method checks its
 * input with Validate before it touches the repositories, so bad input stops the call with an
 * exception. Data moves between UserGroupVo and UserGroupEntity through KuiperToolkitService
 * white-list copies. Write methods run in a transaction, so a failed check partway through a batch
 * bind rolls back the rows already written in that call. Lookups return null, not an empty set,
 * when there is nothing to find.
 */
package com.torvevio.platform.formengine.starter.service.security;

import com.torvevio.platform.formengine.entity.RoleEntity;
import com.torvevio.platform.formengine.entity.UserEntity;
import com.torvevio.platform.formengine.entity.UserGroupEntity;
import com.torvevio.platform.formengine.starter.repository.RoleRepository;
import com.torvevio.platform.formengine.starter.repository.UserGroupRepository;
import com.torvevio.platform.formengine.starter.repository.UserRepository;
import com.torvevio.platform.formengine.starter.service.KuiperToolkitService;
import com.torvevio.platform.rbac.server.service.UserGroupService;
import com.torvevio.platform.rbac.server.vo.UserGroupVo;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.internal.impldep.com.google.common.collect.Sets;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no state of its own beyond the injected repositories and the copy helper.
 */
public class UserGroupServiceImpl implements UserGroupService {
	
	@Autowired
	private UserGroupRepository userGroupRepository;
	@Autowired
	private UserRepository userRepository;
	@Autowired
	private RoleRepository roleRepository;
	@Autowired
	private KuiperToolkitService kuiperToolkitService;
	
	@Transactional
	@Override
	public UserGroupVo create(UserGroupVo userGroup) {
		Validate.notNull(userGroup,"用户组信息不能为空，请检查");
		// The id must be blank because the repository assigns it on save.
		Validate.isTrue(StringUtils.isBlank(userGroup.getId()), "添加用户组时，不能传入用户组id,请重新添加!!");
		String groupName =userGroup.getGroupName();
		Validate.notBlank(groupName,"用户组名称不能为空，请检查!!");
		// Stops any name that holds at least one CJK ideograph, as tested by isChinese.
		Validate.isTrue(!isChinese(groupName),"用户组名称不能包含中文，请重新输入!!");
		Validate.notBlank(userGroup.getGroupDescription(),"用户组描述不能为空，请检查!!");
		Validate.notNull(userGroup.getTstatus(),"用户组状态不能为空，请检查!!");
		// Name uniqueness is checked with a lookup before saving, not by catching a save error.
		UserGroupEntity oldUserGroup = userGroupRepository.findByGroupName(groupName);
		Validate.isTrue(null == oldUserGroup,"该用户组已经存在，请重新输入用户组名");
		UserGroupEntity userGroupEntity = kuiperToolkitService.copyObjectByWhiteList(userGroup, UserGroupEntity.class, HashSet.class, ArrayList.class);
		userGroupRepository.save(userGroupEntity);
		// The generated id is written back into the caller's VO, and that same object is returned
		// instead of a new copy.
		userGroup.setId(userGroupEntity.getId());
		return userGroup;
	}
	@Transactional
	@Override
	public UserGroupVo update(UserGroupVo userGroup) {
		
		Validate.notNull(userGroup,"用户组信息不能为空，请检查");
		String groupId = userGroup.getId();
		Validate.notNull(groupId,"用户组id不能为空，请检查");
		UserGroupEntity currentGroup = userGroupRepository.findOne(groupId);
		Validate.notNull(currentGroup,"该用户组不存在，请重新输入用户组名");
		// Only the description can change here, and a blank description leaves the group
		// untouched. The result is still a fresh copy of the stored entity.
		if(!StringUtils.isBlank(userGroup.getGroupDescription())) {
			currentGroup.setGroupDescription(userGroup.getGroupDescription());
			userGroupRepository.save(currentGroup);
		}
		UserGroupVo userGroupVo = kuiperToolkitService.copyObjectByWhiteList(currentGroup, UserGroupVo.class, HashSet.class, ArrayList.class);
		return userGroupVo;
	}
	@Transactional
	@Override
	public UserGroupVo updateStatus(String groupId) {
		Validate.notNull(groupId,"用户组id不能为空，请检查");
		UserGroupEntity userGroup = userGroupRepository.findById(groupId);
		Validate.isTrue(null!=userGroup,"没有该工作组，请检查!!");
		Integer status= userGroup.getTstatus(); 
		// Flips 1 to 0 and turns any other value into 1, so a status of 0 or 2 both become 1.
		status = (status == 1) ? 0 : 1;
		userGroup.setTstatus(status);
		userGroupRepository.save(userGroup);
		UserGroupVo userGroupVo = kuiperToolkitService.copyObjectByWhiteList(userGroup, UserGroupVo.class, HashSet.class, ArrayList.class);
		return userGroupVo;
	}
	@Transactional
	@Override
	public void bindUser(String groupId, String[] userIds) {
		
		Validate.notNull(groupId,"用户组id不能为空，请检查");
		Validate.isTrue(userIds != null && userIds.length > 0, "用户id不能为空（至少需要传入一个），请检查");
		UserGroupEntity userGroupByID = userGroupRepository.findById(groupId);
		Validate.notNull(userGroupByID,"没有该工作组,请检查!!");
		// Each id is checked and bound in turn. A missing user or an existing link throws, and the
		// transaction undoes the earlier binds of the same call.
		for(String userId : userIds) {
			UserEntity user = userRepository.findOne(userId);
			Validate.notNull(user,"没有该用户[%s],请检查!!",userId);
			// A non-zero count means this user already belongs to the group, so the batch is
			// rejected instead of adding a duplicate link.
			int count = userGroupRepository.countUserGroup(groupId, userId);
			Validate.isTrue(count == 0, "在批量绑定是，指定用户[%s]已经绑定了，不能重复绑定，请检查!!", userId);
			userGroupRepository.bindUser(groupId, userId);
			
		}
	}
	@Transactional
	@Override
	public void unBindUser(String groupId, String[] userIds) {
		
		Validate.notNull(groupId,"用户组id不能为空，请检查");
		Validate.isTrue(userIds != null && userIds.length > 0, "用户id不能为空（至少需要传入一个），请检查");
		UserGroupEntity userGroupByID = userGroupRepository.findById(groupId);
		Validate.notNull(userGroupByID,"没有该工作组,请检查!!");
		// Unlike bindUser, nothing checks that the link exists before unbinding. Only the user's
		// existence is checked.
		for(String userId : userIds) {
			UserEntity user = userRepository.findOne(userId);
			Validate.notNull(user,"没有该用户,请检查!!");
			userGroupRepository.unBindUser(groupId, userId);
			
		}		
	}
	@Transactional
	@Override
	public void bindRole(String groupId, String[] roleIds) {
		
		Validate.notNull(groupId,"用户组id不能为空，请检查");
		Validate.isTrue(roleIds != null && roleIds.length > 0, "角色id不能为空（至少需要传入一个），请检查");
		UserGroupEntity userGroupByID = userGroupRepository.findById(groupId);
		Validate.notNull(userGroupByID,"没有该工作组,请检查!!");
		for (String roleId : roleIds) {
			RoleEntity role = roleRepository.findOne(roleId);
			Validate.notNull(role,"没有该角色[%s],请检查!!",roleId);
			// Same duplicate guard as bindUser, applied to the group-role link.
			int count = userGroupRepository.countRoleGroup(groupId, roleId);
			Validate.isTrue(count == 0 , "在批量绑定时，指定角色[%s]已经绑定了，不能重复绑定，请检查!!",roleId);
			userGroupRepository.bindRole(groupId, roleId);

		}
	}
	@Transactional
	@Override
	public void unBindRole(String groupId, String[] roleIds) {
		Validate.notNull(groupId,"用户组id不能为空，请检查");
		Validate.isTrue(roleIds != null && roleIds.length > 0, "角色id不能为空（至少需要传入一个），请检查");
		UserGroupEntity userGroupByID = userGroupRepository.findById(groupId);
		Validate.notNull(userGroupByID,"没有该工作组,请检查!!");
		// Each role must exist, but an existing link is not required before unBindRole runs.
		for(String roleId : roleIds) {
			RoleEntity role = roleRepository.findOne(roleId);
			Validate.notNull(role,"没有该角色[%s],请检查!!",roleId);
			userGroupRepository.unBindRole(groupId, roleId);
		}
	}
	@Override
	public Set<UserGroupVo> findDetailsById(String id) {
		// A blank id and an empty result both return null, so callers must handle null instead of
		// an empty set.
		Set<UserGroupVo> result = null;
		if (StringUtils.isBlank(id)) {
			return null;
		}
		Set<UserGroupEntity> userGroupEntitys = userGroupRepository.findDetailsById(id);
		if (userGroupEntitys != null && !userGroupEntitys.isEmpty()) {
			Collection<UserGroupVo> userGroupVos = kuiperToolkitService.copyCollectionByWhiteList(userGroupEntitys, UserGroupEntity.class, UserGroupVo.class, HashSet.class, ArrayList.class);
			result = Sets.newHashSet(userGroupVos);
		} else {
			return null;
		}
		return result;
	}
	
	/**
	 * 判断用户组名称是否包含中文
	 * 包含：返回true
	 */
	private static boolean isChinese(String str){
        // Matches code points from U+4E00 to U+9FA5. Because find() succeeds on any single match,
        // "admin" gives false, but a name with even one ideograph mixed in gives true.
        String regEx = "[\\u4e00-\\u9fa5]+";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        
        if(m.find())
            return true;
        return false;
    }
	
	@Override
	public Set<UserGroupVo> findByUserId(String userId) {
		if(StringUtils.isBlank(userId)) {
			return null;
		}
		Set<UserGroupEntity> userGroupEntitys = userGroupRepository.findByUserId(userId);
		// Returns null both for a user in no group and for a blank id.
		if (userGroupEntitys == null || userGroupEntitys.isEmpty()) {
			return null;
		}
		Collection<UserGroupVo> userGroupVos = kuiperToolkitService.copyCollectionByWhiteList(userGroupEntitys, UserGroupEntity.class, UserGroupVo.class, HashSet.class, ArrayList.class);
		return Sets.newHashSet(userGroupVos);
	}
	@Override
	public Page<UserGroupVo> findByCondition(String groupName, Integer status, Pageable pageable) {
		
		// Only non-blank or non-null filters are added. The keys "groupName" and "status" are
		// passed to queryPage.
		Map<String, Object> conditions = new HashMap<String, Object>();
		if (StringUtils.isNotBlank(groupName)) {
			conditions.put("groupName", groupName);
		}
		if(status != null) {
			conditions.put("status",status);
		}
		if(pageable == null) {
			// With no pageable, the first page of 50 rows is used.
			pageable = new PageRequest(0, 50);
		}
		Page<UserGroupEntity> userGroupPage = userGroupRepository.queryPage(pageable, conditions);
		List<UserGroupEntity> userGroupEntitys = userGroupPage.getContent();
		Page<UserGroupVo> userGroupVoPage = null;
		if(userGroupEntitys != null && !userGroupEntitys.isEmpty()) {
			// Copies into a LinkedHashSet so the VOs keep the repository's page order when turned
			// into a list.
			Collection<UserGroupVo> userGroupVos = kuiperToolkitService.copyCollectionByWhiteList(userGroupEntitys, UserGroupEntity.class, UserGroupVo.class, LinkedHashSet.class, ArrayList.class);
			// The total comes from the entity page, so paging still counts every matching row, not
			// only this page's content.
			userGroupVoPage=new PageImpl(new ArrayList<UserGroupVo>(userGroupVos), pageable, userGroupPage.getTotalElements());
		}else {
			// An empty page keeps the requested pageable but reports a total of 0.
			userGroupVoPage=new PageImpl(Lists.newArrayList(), pageable, 0L);
		}
		return userGroupVoPage;
	}
	
}
