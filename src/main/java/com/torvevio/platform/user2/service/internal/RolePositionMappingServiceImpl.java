/*
 * Manages tenant-scoped links between roles and positions. Each link is a mapping row that stores
 * the role code and points at the position by its id. Every write method takes the tenant from the
 * current TenantUtils context and checks through the two lookup services that each named role and
 * position exists. Any bad input makes commons-lang Validate throw, and the runtime exception
 * rolls back the surrounding transaction. The rebind methods delete one side's existing links and
 * then reuse the matching bind method in the same transaction, so a rejected code leaves the old
 * links in place. Queries return empty sets rather than null, and the paged query always uses the
 * context tenant.
 */
package com.torvevio.platform.user2.service.internal;

import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.rbac2.sdk.service.RoleVoCacheService;
import com.torvevio.platform.rbac2.sdk.vo.RoleVo;
import com.torvevio.platform.user2.entity.PositionEntity;
import com.torvevio.platform.user2.entity.RolePositionMappingEntity;
import com.torvevio.platform.user2.repository.RolePositionMappingRepository;
import com.torvevio.platform.user2.sdk.dto.RolePositionMappingConditionDto;
import com.torvevio.platform.user2.sdk.service.position.PositionVoService;
import com.torvevio.platform.user2.sdk.vo.PositionVo;
import com.torvevio.platform.user2.service.position.RolePositionMappingService;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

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
 * {@link RolePositionMappingService}
 */
@Service
public class RolePositionMappingServiceImpl implements RolePositionMappingService {

    /**
     * Saves, counts and deletes the mapping rows; every write in this class goes through it.
     */
    @Autowired
    private RolePositionMappingRepository rolePositionMappingRepository;

    /**
     * Looks up a role by tenant and role code; here it only confirms that the role exists, since
     * rows store the code and not the role.
     */
    @Autowired
    private RoleVoCacheService roleVoService;

    /**
     * Looks up a position by tenant and code; the mapping row records the position's id.
     */
    @Autowired
    private PositionVoService positionVoService;

    @Override
    @Transactional
    public void bindRolePositions(String roleCode, String[] positionCodes) {
        // Validate.notBlank throws NullPointerException for a null code and
        // IllegalArgumentException for an empty or whitespace code.
        Validate.notBlank(roleCode, "进行角色-岗位绑定时，必须指定当前的角色信息!!");
        // A null or empty array is rejected here, which is also why rebindRolePositions fails on
        // an empty array instead of clearing the role.
        Validate.isTrue(positionCodes != null && positionCodes.length > 0, "进行角色-岗位绑定时,至少传入一个岗位编号信息!!");

        // The tenant comes from the request context and not from a parameter, so the lookups,
        // count checks and saved rows all use the same tenant.
        String tenantCode = TenantUtils.getTenantCode();
        RoleVo role = roleVoService.findByTenantCodeAndRoleCode(tenantCode, roleCode);
        // Checked once, before the loop.
        Validate.notNull(role, "未找到角色信息：%s", roleCode);

        for (String positionCode : positionCodes) {
            PositionVo position = positionVoService.findByTenantCodeAndPositionCode(tenantCode, positionCode);
            // An unknown code throws in the middle of the loop, and rows saved earlier in this
            // call roll back with the transaction.
            Validate.notNull(position, "未找到岗位：%s", positionCode);

            // Counts existing links for this tenant, role and position id. Example: if R1 is
            // already bound to P1, binding R1 to [P1, P2] throws at P1 before anything is saved.
            long count = rolePositionMappingRepository.countByPositionAndRoleCode(tenantCode, roleCode, position.getId());
            Validate.isTrue(count == 0, "指定的角色和岗位已经进行了绑定，不能重复进行绑定");

            RolePositionMappingEntity mapping = new RolePositionMappingEntity();
            // A new PositionEntity holding only the id is enough for the mapping's position
            // reference, so the position is never loaded as an entity here.
            PositionEntity positionEntity = new PositionEntity();
            positionEntity.setId(position.getId());
            mapping.setPosition(positionEntity);
            mapping.setRoleCode(roleCode);
            // The tenant is stored on the row so that the tenant-filtered counts and queries can
            // find it.
            mapping.setTenantCode(tenantCode);
            rolePositionMappingRepository.save(mapping);
        }
    }

    /**
     * Uses the same checks and row layout as bindRolePositions with the sides swapped: one
     * position and many roles. Each role is checked for existence and for an existing link before
     * its row is saved.
     */
    @Override
    @Transactional
    public void bindPositionRoles(String positionCode, String[] roleCodes) {
        Validate.notBlank(positionCode, "进行岗位-角色绑定时，必须指定当前的岗位信息!!");
        Validate.isTrue(roleCodes != null && roleCodes.length > 0, "进行岗位-角色绑定时,至少传入一个角色id信息!!");

        String tenantCode = TenantUtils.getTenantCode();
        PositionVo position = positionVoService.findByTenantCodeAndPositionCode(tenantCode, positionCode);
        // The position is resolved once, and its id is reused for every row.
        Validate.notNull(position, "未找到岗位：%s", positionCode);

        for (String roleCode : roleCodes) {
            RoleVo role = roleVoService.findByTenantCodeAndRoleCode(tenantCode, roleCode);
            Validate.notNull(role, "未找到角色信息：%s", roleCode);

            long count = rolePositionMappingRepository.countByPositionAndRoleCode(tenantCode, roleCode, position.getId());
            Validate.isTrue(count == 0, "指定的角色和岗位已经进行了绑定，不能重复进行绑定");

            RolePositionMappingEntity mapping = new RolePositionMappingEntity();
            PositionEntity positionEntity = new PositionEntity();
            positionEntity.setId(position.getId());
            mapping.setPosition(positionEntity);
            mapping.setRoleCode(roleCode);
            mapping.setTenantCode(tenantCode);
            rolePositionMappingRepository.save(mapping);
        }
    }

    /**
     * Replaces all of a role's position links. It deduplicates the codes, deletes the role's rows
     * in the tenant, flushes, and then calls bindRolePositions in the same transaction. A null
     * array only clears the links. An empty array reaches the bind's length check and throws,
     * which rolls back the delete.
     */
    @Override
    @Transactional
    public void rebindRolePositions(String roleCode, String[] positionCodes) {
        Validate.notBlank(roleCode, "传入的角色code不能为空!!");

        String tenantCode = TenantUtils.getTenantCode();
        RoleVo role = roleVoService.findByTenantCodeAndRoleCode(tenantCode, roleCode);
        Validate.notNull(role, "未找到角色信息：%s", roleCode);

        // Collecting into a set drops repeats, so ["P1","P1","P2"] becomes {P1, P2} and the bind's
        // duplicate check is not tripped by the caller's own list.
        Set<String> currentPositionCodes = new HashSet<>();
        if (positionCodes != null) {
            currentPositionCodes = Arrays.stream(positionCodes).distinct().collect(Collectors.toSet());
        }

        // 先删除
        rolePositionMappingRepository.deleteByRoleCode(tenantCode, roleCode);
        // Pushes pending changes from the delete to the database before the bind's count queries
        // and inserts run.
        rolePositionMappingRepository.flush();

        // 再绑定
        if (positionCodes != null) {
            // Runs inside this method's transaction, so any failure in the bind also undoes the
            // delete above.
            this.bindRolePositions(roleCode, currentPositionCodes.toArray(new String[0]));
        }
    }

    /**
     * Replaces all of a position's role links in the way rebindRolePositions does for a role,
     * deleting rows by the position's id before binding the deduplicated role codes. A null array
     * clears the links; bindPositionRoles rejects an empty array.
     */
    @Override
    @Transactional
    public void rebindPositionRoles(String positionCode, String[] roleCodes) {
        Validate.notBlank(positionCode, "传入的岗位编号不能为空!!");

        String tenantCode = TenantUtils.getTenantCode();
        PositionVo position = positionVoService.findByTenantCodeAndPositionCode(tenantCode, positionCode);
        Validate.notNull(position, "未找到岗位：%s", positionCode);

        Set<String> currentRoleCodes = new HashSet<>();
        if (roleCodes != null) {
            // As in rebindRolePositions, the set removes repeated role codes so that the bind's
            // duplicate check does not trip on them.
            currentRoleCodes = Arrays.stream(roleCodes).distinct().collect(Collectors.toSet());
        }

        // 先删除
        rolePositionMappingRepository.deleteByPosition(position.getId());

        // 再绑定
        if (roleCodes != null) {
            // bindPositionRoles looks up the position again by code and rechecks every role.
            this.bindPositionRoles(positionCode, currentRoleCodes.toArray(new String[0]));
        }
    }

    /**
     * Removes every position link of one role in the current tenant, after confirming that the
     * role exists.
     */
    @Override
    @Transactional
    public void unbindRole(String roleCode) {
        String tenantCode = TenantUtils.getTenantCode();
        Validate.notBlank(roleCode, "角色业务编号不能为空");

        RoleVo role = roleVoService.findByTenantCodeAndRoleCode(tenantCode, roleCode);
        Validate.notNull(role, "未找到指定的角色信息，请检查!!");

        rolePositionMappingRepository.deleteByRoleCode(tenantCode, roleCode);
    }


    /**
     * Deletes only the listed position links of one role. Each position code must resolve in the
     * tenant, or the whole call rolls back.
     */
    @Override
    @Transactional
    public void unbindRolePositions(String roleCode, String[] positionCodes) {
        String tenantCode = TenantUtils.getTenantCode();

        Validate.notBlank(roleCode, "进行角色-岗位绑定时，必须指定当前的角色信息!!");
        RoleVo role = roleVoService.findByTenantCodeAndRoleCode(tenantCode, roleCode);
        Validate.notNull(role, "未找到指定的角色信息，请检查!!");
        // The role is looked up before the array is checked, so an unknown role fails first even
        // when the array is empty.
        Validate.isTrue(positionCodes != null && positionCodes.length > 0, "进行角色-岗位绑定时,至少传入一个岗位编号信息!!");
        for (String positionCode : positionCodes) {
            PositionVo position = positionVoService.findByTenantCodeAndPositionCode(tenantCode, positionCode);
            Validate.notNull(position, "未找到指定的岗位信息，请检查");
            // The delete matches on position id and role code; the id belongs to a position that
            // was resolved within the current tenant.
            rolePositionMappingRepository.deleteByPositionAndRoleCode(position.getId(), roleCode);
        }
    }

    /**
     * Mirrors unbindRolePositions for one position and several roles; each role code must exist in
     * the tenant.
     */
    @Override
    @Transactional
    public void unbindPositionRoles(String positionCode, String[] roleCodes) {
        String tenantCode = TenantUtils.getTenantCode();

        Validate.notBlank(positionCode, "进行岗位-角色解绑时，必须指定当前的岗位信息!!");
        PositionVo position = positionVoService.findByTenantCodeAndPositionCode(tenantCode, positionCode);
        Validate.notNull(position, "未找到指定的岗位信息，请检查!!");
        Validate.isTrue(roleCodes != null && roleCodes.length > 0, "进行岗位-角色解绑时,至少传入一个角色id信息!!");
        for (String roleCode : roleCodes) {
            RoleVo role = roleVoService.findByTenantCodeAndRoleCode(tenantCode, roleCode);
            Validate.notNull(role, "未找到角色信息：%s", roleCode);
            rolePositionMappingRepository.deleteByPositionAndRoleCode(position.getId(), roleCode);
        }
    }

    /**
     * Never returns null. Blank arguments, and a null or empty repository result, both yield a new
     * empty HashSet; a non-empty result is returned as the repository gave it.
     */
    @Override
    public Set<RolePositionMappingEntity> findByTenantCodeAndRoleCode(String tenantCode, String roleCode) {
        // Example: a roleCode of "  " returns an empty set without querying the repository.
        if (StringUtils.isAnyBlank(tenantCode, roleCode)) {
            return Sets.newHashSet();
        }
        Set<RolePositionMappingEntity> mappings = rolePositionMappingRepository.findByTenantCodeAndRoleCode(tenantCode, roleCode);
        if (CollectionUtils.isEmpty(mappings)) {
            return Sets.newHashSet();
        }

        return mappings;
    }

    @Override
    public Page<RolePositionMappingEntity> findByConditions(Pageable pageable, RolePositionMappingConditionDto conditions) {
        // With no paging given, defaults to the first page of 20 rows.
        pageable = pageable == null ? PageRequest.of(0, 20) : pageable;
        conditions = conditions == null ? new RolePositionMappingConditionDto() : conditions;
        // Overwrites any tenant the caller put in the conditions, writing into the caller's own
        // object when one was passed.
        conditions.setTenantCode(TenantUtils.getTenantCode());

        return rolePositionMappingRepository.findByConditions(pageable, conditions);
    }

}
