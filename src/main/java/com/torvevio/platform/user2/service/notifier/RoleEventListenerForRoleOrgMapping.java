/*
 * Takes part in role lifecycle events for the role-to-organization bindings of this module.
 * Deleting a role is refused while any organization is bound to it in that tenant. A request for a
 * role's users is answered by collecting the accounts of the users in every bound organization.
 */
package com.torvevio.platform.user2.service.notifier;

import com.torvevio.platform.rbac2.sdk.event.RoleEventListener;
import com.torvevio.platform.rbac2.sdk.vo.RoleVo;
import com.torvevio.platform.user2.entity.OrganizationEntity;
import com.torvevio.platform.user2.entity.RoleOrgMappingEntity;
import com.torvevio.platform.user2.entity.UserEntity;
import com.torvevio.platform.user2.repository.OrganizationRepository;
import com.torvevio.platform.user2.repository.RoleOrgMappingRepository;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class RoleEventListenerForRoleOrgMapping implements
		RoleEventListener {
	/**
	 * Returned by moduleName to name this listener among the role event listeners.
	 */
	public static final String ROLE_ORG_MAPPING = "ROLE_ORG_MAPPING";
	
	@Autowired
	private RoleOrgMappingRepository roleOrgMappingRepository;
	@Autowired
	private OrganizationRepository organizationRepository;

	@Override
	public void onCreated(RoleVo role) {
		//不进行任何处理
		
	}

	@Override
	public void onDeleted(RoleVo role) {
		//在删除某个角色的时候，需要判断此时是否和组织机构信息进行了绑定，绑定过将无法进行角色删除
		Set<RoleOrgMappingEntity> roleOrgMappings = roleOrgMappingRepository.findByTenantCodeAndRole(role.getTenantCode(), role.getRoleCode());
		// When bindings exist, Validate.isTrue throws IllegalArgumentException with the role code
		// in the message, which is what stops the deletion; a null or empty result lets it go on.
		Validate.isTrue(CollectionUtils.isEmpty(roleOrgMappings), "在进行角色信息删除时，发现将要删除的角色[%s]已经和组织机构信息存在绑定关系，不允许进行删除!", role.getRoleCode());
	}

	@Override
	public String moduleName() {
		return ROLE_ORG_MAPPING;
	}

	@Override
	public List<String> onRequestUserAccount(String roleCode, String tenantCode) {
		Set<RoleOrgMappingEntity> roleOrgMappings = roleOrgMappingRepository.findByTenantCodeAndRole(tenantCode, roleCode);
		if (CollectionUtils.isEmpty(roleOrgMappings)) {
			// Null, not an empty list, when the role has no organization bindings in the tenant.
			return null;
		}
		//在查询角色信息的时候，组织机构和用户的关联关系中，是会存在对同一个用户的重复情况的
		Set<String> userAccountResults = Sets.newHashSet();
		for (RoleOrgMappingEntity roleOrgMapping : roleOrgMappings) {
			//在遍历过程中，从关联关系中提取组织机构信息，然后收集该组织机构下多个用户的账号
			OrganizationEntity org = roleOrgMapping.getOrg();
			if (org != null) {
				// The organization is reloaded by id with its details, and its users are read from
				// that reloaded copy rather than from the mapping's own reference.
				OrganizationEntity detailOrg = organizationRepository.findDetailsById(org.getId());
				Set<UserEntity> users = detailOrg.getUsers();
				if (CollectionUtils.isEmpty(users)) {
					continue;
				}
				// The set merges repeats, so a user who belongs to two bound organizations is
				// counted once.
				userAccountResults.addAll(users.stream().map(UserEntity::getAccount).collect(Collectors.toSet()));
			}
		}
		// The list order follows the hash set's iteration, not the order of the mappings or users.
		return Lists.newArrayList(userAccountResults);
	}

}
