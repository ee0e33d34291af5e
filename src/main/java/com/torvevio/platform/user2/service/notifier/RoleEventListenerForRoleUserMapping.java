/*
 * Takes part in role lifecycle events for direct role-to-user bindings. Deleting a role is refused
 * while any user mapping exists for that tenant and role code. A request for a role's users
 * returns the distinct accounts of the mapped users.
 */
package com.torvevio.platform.user2.service.notifier;

import com.torvevio.platform.rbac2.sdk.event.RoleEventListener;
import com.torvevio.platform.rbac2.sdk.vo.RoleVo;
import com.torvevio.platform.user2.entity.RoleUserMappingEntity;
import com.torvevio.platform.user2.repository.RoleUserMappingRepository;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class RoleEventListenerForRoleUserMapping implements
		RoleEventListener {
	public static final String ROLE_USER_MAPPING = "ROLE_USER_MAPPING";

	@Autowired
	private RoleUserMappingRepository roleUserMappingRepository;

	@Override
	public void onCreated(RoleVo role) {
		
	}

	@Override
	public void onDeleted(RoleVo role) {
		String roleCode = role.getRoleCode();
		String tenantCode = role.getTenantCode();
		// The repository call takes the tenant code first and the role code second.
		long count = roleUserMappingRepository.countByRoleCode(tenantCode, roleCode);
		// Any count above zero makes Validate.isTrue throw IllegalArgumentException, which blocks
		// the role deletion.
		Validate.isTrue(count == 0, "已发现将删除角色信息，存在和至少一个用户的绑定关系。所以不允许进行角色删除!");
	}

	@Override
	public String moduleName() {
		return ROLE_USER_MAPPING;
	}

	@Override
	public List<String> onRequestUserAccount(String roleCode, String tenantCode) {
		Set<RoleUserMappingEntity> mappings = roleUserMappingRepository
				.findByRoleCode(tenantCode, roleCode);
		if (CollectionUtils.isEmpty(mappings)) {
			// Null, not an empty list, when no user is mapped to the role in this tenant.
			return null;
		}
		// Mappings without a user are skipped, and distinct keeps one entry per account, so two
		// mappings of one user yield a single account.
		return mappings.stream().filter(item -> item.getUser() != null)
				.map(item -> item.getUser().getAccount()).distinct()
				.collect(Collectors.toList());
	}

}
