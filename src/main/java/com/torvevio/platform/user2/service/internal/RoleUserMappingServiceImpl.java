/*
 * Binds users to roles within a tenant by saving one mapping row per user and role code, and
 * reports each change to the role cache service. All bind and rebind paths go through
 * doBindUserRoles. That method checks that the user exists, that every role code resolves in the
 * tenant and that no link already exists before it saves. Rebinding deletes one side's rows and
 * flushes before binding again in the same transaction. The cache refresh runs only after the
 * binding finishes without throwing.
 */
package com.torvevio.platform.user2.service.internal;

import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.rbac2.sdk.service.RoleVoCacheService;
import com.torvevio.platform.rbac2.sdk.vo.RoleVo;
import com.torvevio.platform.user2.entity.RoleUserMappingEntity;
import com.torvevio.platform.user2.entity.UserEntity;
import com.torvevio.platform.user2.repository.RoleUserMappingRepository;
import com.torvevio.platform.user2.sdk.dto.RoleUserMappingConditionDto;
import com.torvevio.platform.user2.service.user.RoleUserMappingService;
import com.torvevio.platform.user2.service.user.UserService;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.persistence.criteria.Predicate;
import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * {@link RoleUserMappingService}
 */
@Service
public class RoleUserMappingServiceImpl implements RoleUserMappingService {

    /**
     * Loads the user entity that each mapping row references.
     */
    @Autowired
    private UserService userService;

    /**
     * Finds roles by tenant and code, and receives the cache refresh notices after each change.
     */
    @Autowired
    private RoleVoCacheService roleVoService;

    @Autowired
    private RoleUserMappingRepository roleUserMappingRepository;

    @Override
    @Transactional
    public void bindUserRoles(String tenantCode, String userId, String[] roleCodes) {
        // A blank tenant falls back to the context tenant; reBindUserRoles and reBindRoleUsers
        // have no such fallback and reject a blank tenant.
        if (StringUtils.isBlank(tenantCode)) {
            tenantCode = TenantUtils.getTenantCode();
        }
        this.doBindUserRoles(tenantCode, userId, roleCodes);

        // 刷新缓存
        Set<String> cacheRoleCodes = Sets.newHashSet(roleCodes);
        // Refreshes once per distinct role code, and is reached only if doBindUserRoles did not
        // throw.
        for (String cacheRoleCode : cacheRoleCodes) {
            roleVoService.notifyCacheRefresh(tenantCode, cacheRoleCode);
        }
    }

    /**
     * Validates the tenant, user and role codes before the loop, then saves one row per found
     * role.
     */
    private void doBindUserRoles(String tenantCode, String userId, String[] roleCodes) {
        Validate.notBlank(tenantCode, "经销商编码不能为空");
        UserEntity user = this.validateUser(userId);
        Validate.isTrue(roleCodes != null && roleCodes.length > 0,
                "在进行角色绑定时，请至少传入一个角色名信息");
        // The codes are passed as a set, so repeated codes collapse before the lookup.
        Set<RoleVo> roles = roleVoService.findByTenantCodeAndRoleCodes(tenantCode, Sets.newHashSet(roleCodes));
        Validate.notNull(roles, "未找到指定的多个角色（名）信息!!");
        // Requires one found role per array entry. Example: ["A","A"] queries {A} and finds at
        // most one role, so 1 != 2 throws and repeated codes are rejected. Any unknown code
        // likewise leaves the count short.
        Validate.isTrue((!roles.isEmpty()) && roles.size() == roleCodes.length, "未找到指定的多个角色（名）信息!!");

        for (RoleVo role : roles) {
            // An existing link throws, which rolls back any rows saved earlier in this loop.
            long count = roleUserMappingRepository.countByUserAndRoleCode(tenantCode, user.getId(), role.getRoleCode());
            Validate.isTrue(count == 0, "角色编码[%s]与用户[%s]重复绑定请检查", role.getRoleCode(), user.getAccount());
            RoleUserMappingEntity mappingEntity = new RoleUserMappingEntity();
            mappingEntity.setRoleCode(role.getRoleCode());
            // The row holds the loaded user entity, not just its id.
            mappingEntity.setUser(user);
            mappingEntity.setTenantCode(tenantCode);
            // 保存中间关系表
            roleUserMappingRepository.save(mappingEntity);
        }
    }

    /**
     * A blank id throws from notBlank, and an id with no user throws NullPointerException from
     * notNull.
     */
    private UserEntity validateUser(String userId) {
        Validate.notBlank(userId, "绑定权限时，用户id不能为空");
        UserEntity user = userService.findById(userId);
        Validate.notNull(user, "用户不存在");
        return user;
    }

    /**
     * Replaces all roles of a user: deletes the user's rows by user id, flushes, then binds. At
     * least one role code is required, so a null or empty array throws and the delete rolls back.
     * Afterwards the whole tenant's role cache is refreshed.
     */
    @Override
    @Transactional
    public void reBindUserRoles(String tenantCode, String userId, String[] roleCodes) {
        Validate.notBlank(tenantCode, "错误的二级租户信息!!");
        // Only checked for blank here; doBindUserRoles checks that the user exists, after the
        // delete.
        Validate.notBlank(userId, "错误的用户技术编号信息!!");

        roleUserMappingRepository.deleteByUserid(userId);
        roleUserMappingRepository.flush();

        this.doBindUserRoles(tenantCode, userId, roleCodes);

        // 刷新缓存
        roleVoService.notifyCacheRefresh(tenantCode);
    }

    /**
     * Replaces a role's users: deletes the role's rows in the tenant, flushes, then binds each
     * user to that single role. A null or empty list leaves the role with no users.
     */
    @Override
    @Transactional
    public void reBindRoleUsers(String tenantCode, String roleCode, List<String> userIds) {
        Validate.notBlank(tenantCode, "错误的二级租户信息!!");
        Validate.notBlank(roleCode, "错误的角色业务编号信息!!");

        roleUserMappingRepository.deleteByTenantCodeAndRoleCodes(tenantCode, new String[]{roleCode});
        roleUserMappingRepository.flush();

        if (!CollectionUtils.isEmpty(userIds)) {
            for (String userId : userIds) {
                // Each call repeats the role lookup and the user check; an unknown user rolls back
                // the delete and every earlier bind.
                this.doBindUserRoles(tenantCode, userId, new String[]{roleCode});
            }
        }

        // 刷新缓存
        roleVoService.notifyCacheRefresh(tenantCode);
    }

    @Override
    public Page<RoleUserMappingEntity> findByConditions(Pageable pageable, RoleUserMappingConditionDto condition) {
        // With no paging given, defaults to the first page of 50 rows.
        pageable = pageable == null ? PageRequest.of(0, 50) : pageable;
        // The tenant always comes from the current context, as the other mapping queries take it;
        // the user's status is matched when given.
        String tenantCode = TenantUtils.getTenantCode();
        Integer useStatus = condition == null ? null : condition.getUseStatus();
        // Example: useStatus 1 matches rows whose tenantCode is the context tenant and whose
        // user.useStatus is 1, while a null status uses the tenant filter alone. No other field of
        // the condition is read.
        return roleUserMappingRepository.findAll((root, query, builder) -> {
            Predicate tenant = builder.equal(root.get("tenantCode"), tenantCode);
            return useStatus == null ? tenant : builder.and(tenant, builder.equal(root.get("user").get("useStatus"), useStatus));
        }, pageable);
    }

    /**
     * Removes every user link of one role in the given tenant after confirming that the role
     * exists, then refreshes only that role's cache entry.
     */
    @Override
    @Transactional
    public void unBindRole(String tenantCode, String roleCode) {
        Validate.notBlank(tenantCode, "错误的二级租户信息!!");
        Validate.notBlank(roleCode, "错误的角色业务编号信息!!");

        RoleVo currentRole = roleVoService.findByTenantCodeAndRoleCode(tenantCode, roleCode);
        Validate.notNull(currentRole, "未找到指定的角色信息，请检查!!");

        roleUserMappingRepository.deleteByTenantCodeAndRoleCodes(tenantCode, new String[]{roleCode});

        // 刷新缓存
        roleVoService.notifyCacheRefresh(tenantCode, roleCode);
    }
}
