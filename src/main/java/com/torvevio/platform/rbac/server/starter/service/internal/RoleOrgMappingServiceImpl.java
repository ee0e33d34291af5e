/*
 * Keeps the role-to-organization bindings, stored as mapping rows that pair a role (id and role
 * code) with an organization code. Bind and rebind resolve each role through RoleService and each
 * organization through OrganizationService, check the pair in validateBindOrg against the role-org
 * relation read from RbacSettingService, and save one mapping per pair. Rebind first deletes every
 * mapping of the role or organization, so a null or empty array just clears them. Unbind removes
 * only mappings that exist, and findByRoleId turns a role's stored codes back into organizations.
 */
package com.torvevio.platform.rbac.server.starter.service.internal;

import com.torvevio.platform.common.enums.RbacRelationEnum;
import com.torvevio.platform.rbac.server.service.RbacSettingService;
import com.torvevio.platform.rbac.server.service.RoleOrgMappingService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.starter.entity.RoleEntity;
import com.torvevio.platform.rbac.server.starter.entity.RoleOrgMappingEntity;
import com.torvevio.platform.rbac.server.starter.repository.RoleOrgMappingRepository;
import com.torvevio.platform.rbac.server.vo.RbacSettingVo;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.user.common.service.organization.OrganizationService;
import com.torvevio.platform.user.common.vo.OrganizationVo;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * RoleOrgMappingService接口的简单实现类
 */
public class RoleOrgMappingServiceImpl implements RoleOrgMappingService {

    @Autowired
    private RbacSettingService rbacSettingService;
    @Autowired
    private RoleOrgMappingRepository roleOrgMappingRepository;
    @Autowired
    private OrganizationService organizationService;
    @Autowired
    private RoleService roleService;

    @Override
    @Transactional
    public void bindOrgs(String roleId, String[] orgCodes) {
        Validate.notBlank(roleId, "进行组织机构-角色绑定时，必须指定当前的角色信息!", new Object[0]);
        Validate.notEmpty(orgCodes, "进行组织机构-角色绑定时,至少传入一个组织机构编号信息!", new Object[0]);
        RoleVo role = this.roleService.findById(roleId);
        Validate.notNull(role, "未找到角色信息", new Object[0]);
        // Read once before the loop, so every code in this call is checked against the same
        // relation setting.
        RbacSettingVo rbacSetting = rbacSettingService.findRbacSetting();
        for (String orgCode : orgCodes) {
            OrganizationVo org = this.organizationService.findByCode(orgCode);
            Validate.notNull(org, "未找到组织机构：%s", new Object[]{orgCode});
            validateBindOrg(rbacSetting, role, org);
            RoleOrgMappingEntity mapping = new RoleOrgMappingEntity();
            // Only id and role code are set; the entity serves as a reference for the mapping and
            // is not loaded or saved itself.
            RoleEntity currentRole = new RoleEntity();
            currentRole.setId(roleId);
            currentRole.setRoleCode(role.getRoleCode());
            mapping.setRole(currentRole);
            mapping.setOrgCode(orgCode);
            // The save happens inside the loop before the next code is checked, so once flushed
            // this row can count in later checks of the same call; for example, under many-to-one
            // a second org code for this role would then fail.
            this.roleOrgMappingRepository.save(mapping);
        }
    }

    @Override
    @Transactional
    public void rebindOrgs(String roleId, String[] orgCodes) {
        Validate.notBlank(roleId, "进行组织机构-角色绑定时，必须指定当前的角色信息!", new Object[0]);
        // A null array becomes empty, so the loop is skipped and the call only removes the role's
        // existing bindings.
        String[] currentOrgCodes = orgCodes;
        if (currentOrgCodes == null) {
            currentOrgCodes = new String[0];
        }
        RoleVo role = this.roleService.findById(roleId);
        Validate.notNull(role, "未找到角色信息", new Object[0]);
        // The delete must come before validation; otherwise re-sending an already-bound org code
        // would fail the pair check, and role-count rules would reject the role's own old
        // bindings. Only this role's rows are removed, so an org still bound to another role can
        // still fail the org-count rules.
        this.roleOrgMappingRepository.deleteByRoleCode(role.getRoleCode());
        RbacSettingVo rbacSetting = this.rbacSettingService.findRbacSetting();
        for (String orgCode : currentOrgCodes) {
            OrganizationVo org = this.organizationService.findByCode(orgCode);
            Validate.notNull(org, "未找到组织机构：%s", new Object[]{orgCode});
            validateBindOrg(rbacSetting, role, org);
            RoleOrgMappingEntity mapping = new RoleOrgMappingEntity();
            RoleEntity currentRole = new RoleEntity();
            currentRole.setId(roleId);
            currentRole.setRoleCode(role.getRoleCode());
            mapping.setRole(currentRole);
            mapping.setOrgCode(orgCode);
            this.roleOrgMappingRepository.save(mapping);
        }
    }

    @Override
    @Transactional
    public void unbindOrgs(String roleId, String[] orgCodes) {
        Validate.notBlank(roleId, "进行组织机构-角色解绑时，必须指定当前的角色信息!", new Object[0]);
        // A null or empty array is rejected here, while rebindOrgs accepts it as "clear all".
        Validate.isTrue((orgCodes != null) && (orgCodes.length > 0), "进行组织机构-角色解绑时,至少传入一个组织机构编号信息!", new Object[0]);
        RoleVo role = this.roleService.findById(roleId);
        Validate.notNull(role, "未找到角色信息:%s", new Object[]{roleId});
        for (String orgCode : orgCodes) {
            // Codes without a matching mapping are skipped silently, and no organization lookup is
            // made, so unknown codes do not fail.
            RoleOrgMappingEntity mapping = this.roleOrgMappingRepository.findByRoleAndOrgCode(role.getRoleCode(), orgCode);
            if (mapping != null) {
                this.roleOrgMappingRepository.delete(mapping);
            }
        }
    }

    /**
     * 验证进行的数据绑定操作是否会出现问题
     */
    private void validateBindOrg(RbacSettingVo rbacSetting, RoleVo role, OrganizationVo org) {
        Validate.notNull(org, "未找到对应组织机构", new Object[0]);
        Validate.notNull(role, "未找到对应角色", new Object[0]);
        // One variable holds successive results; each check reads it right after its own query.
        long count;
        Validate.notBlank(role.getId(), "未找到对应角色ID", new Object[0]);
        String orgCode = org.getCode();

        // This pair check runs for every relation setting, so binding the same role and
        // organization twice is always rejected.
        count = this.roleOrgMappingRepository.countByRoleAndOrgCode(role.getRoleCode(), orgCode);
        Validate.isTrue(count == 0L, "在批量绑定时,指定组织机构[%s]已经绑定了，不能重复绑定，请检查!!",
                new Object[]{org.getOrgName()});

        // If the setting matches none of the four relations below, only the pair check above
        // applies.
        int bindRelation = rbacSetting.getRoleOrgRelation();
        // 多对多
        if (bindRelation == RbacRelationEnum.MANY_TO_MANY.getRelation().intValue()) {
            // Many-to-many only forbids repeating the same pair, so its rule is the same pair
            // count.
            count = this.roleOrgMappingRepository.countByRoleAndOrgCode(role.getRoleCode(), orgCode);
            Validate.isTrue(count == 0L, "在批量绑定时,角色和组织多对多，指定组织机构[%s]已经绑定了，不能重复绑定，请检查!",
                    new Object[]{org.getOrgName()});
        }
        // 多对一
        if (bindRelation == RbacRelationEnum.MANY_TO_ONE.getRelation().intValue()) {
            // Many-to-one: a role may hold at most one organization. Example: role R bound to org
            // A, then binding R to B gives countByRole = 1 and fails.
            count = this.roleOrgMappingRepository.countByRole(role.getRoleCode());
            Validate.isTrue(count == 0L, "在批量绑定时,角色和组织多对一，指定角色[%s]已经绑定了组织，不能继续绑定，请检查!",
                    new Object[]{role.getRoleName()});
        }
        // 一对多
        if (bindRelation == RbacRelationEnum.ONE_TO_MANY.getRelation().intValue()) {
            // One-to-many: an organization may hold at most one role, so any existing mapping on
            // the org code rejects a new role.
            count = this.roleOrgMappingRepository.countByOrgCode(orgCode);
            Validate.isTrue(count == 0L, "在批量绑定时,角色和组织一对多，指定组织[%s]已绑定角色角色，不能继续绑定，请检查!",
                    new Object[]{org.getOrgName()});
        }
        // 一对一
        if (bindRelation == RbacRelationEnum.ONE_TO_ONE.getRelation().intValue()) {
            // One-to-one combines both limits: the role must have no organization and the
            // organization no role.
            long countOrganization = this.roleOrgMappingRepository.countByRole(role.getRoleCode());
            Validate.isTrue(countOrganization == 0L, "在批量绑定时,角色和组织一对一，指定角色[%s]已经绑定了组织，不能继续绑定，请检查!",
                    new Object[]{role.getRoleName()});
            long countRole = this.roleOrgMappingRepository.countByOrgCode(orgCode);
            Validate.isTrue(countRole == 0L, "在批量绑定时,角色和组织一对一，指定组织[%s]与角色不能继续绑定，请检查!",
                    new Object[]{org.getOrgName()});
        }
    }

    /**
     * Mirror of bindOrgs from the organization side: the organization is resolved once and each
     * role id is resolved and checked in turn.
     */
    @Override
    @Transactional
    public void bindOrgRoles(String orgCode, String[] roleIds) {
        Validate.notBlank(orgCode, "进行组织机构-角色绑定时，必须指定当前的组织机构信息!", new Object[0]);
        Validate.notEmpty(roleIds, "进行组织机构-角色绑定时,至少传入一个角色ID信息!", new Object[0]);
        OrganizationVo org = this.organizationService.findByCode(orgCode);
        Validate.notNull(org, "未找到组织机构：%s", new Object[]{orgCode});
        RbacSettingVo rbacSetting = this.rbacSettingService.findRbacSetting();
        for (String roleId : roleIds) {
            RoleVo role = this.roleService.findById(roleId);
            Validate.notNull(role, "未找到角色：%s", new Object[]{roleId});
            validateBindOrg(rbacSetting, role, org);
            RoleOrgMappingEntity mapping = new RoleOrgMappingEntity();
            RoleEntity currentRole = new RoleEntity();
            currentRole.setId(roleId);
            currentRole.setRoleCode(role.getRoleCode());
            mapping.setRole(currentRole);
            mapping.setOrgCode(orgCode);
            this.roleOrgMappingRepository.save(mapping);
        }
    }

    @Override
    @Transactional
    public void rebindOrgRoles(String orgCode, String[] roleIds) {
        Validate.notBlank(orgCode, "进行组织机构-角色绑定时，必须指定当前的组织机构信息!", new Object[0]);
        String[] currentRoleIds = roleIds;
        if (currentRoleIds == null) {
            // A null array becomes empty, so the call only removes the organization's existing
            // bindings.
            currentRoleIds = new String[0];
        }
        OrganizationVo org = this.organizationService.findByCode(orgCode);
        Validate.notNull(org, "未找到组织机构：%s", new Object[]{orgCode});
        // All mappings of this organization are removed before checking, so the org-count rules
        // start from zero for it. Roles' bindings to other organizations remain and still count
        // under the role-count rules.
        this.roleOrgMappingRepository.deleteByOrgCode(orgCode);
        RbacSettingVo rbacSetting = this.rbacSettingService.findRbacSetting();
        for (String roleId : currentRoleIds) {
            RoleVo role = this.roleService.findById(roleId);
            Validate.notNull(role, "未找到角色：%s", new Object[]{roleId});
            validateBindOrg(rbacSetting, role, org);
            RoleOrgMappingEntity mapping = new RoleOrgMappingEntity();
            RoleEntity currentRole = new RoleEntity();
            currentRole.setId(roleId);
            currentRole.setRoleCode(role.getRoleCode());
            mapping.setRole(currentRole);
            mapping.setOrgCode(orgCode);
            this.roleOrgMappingRepository.save(mapping);
        }
    }

    @Override
    @Transactional
    public void unbindOrgRoles(String orgCode, String[] roleIds) {
        Validate.notBlank(orgCode, "进行组织机构-角色解绑时，必须指定当前的组织机构信息!", new Object[0]);
        Validate.isTrue((roleIds != null) && (roleIds.length > 0), "进行组织机构-角色解绑时,至少传入一个角色ID信息!", new Object[0]);
        OrganizationVo org = this.organizationService.findByCode(orgCode);
        Validate.notNull(org, "未找到组织机构信息：%s", new Object[]{orgCode});
        // Mappings are looked up by role id directly; the roles themselves are not checked to
        // exist, and ids without a mapping add nothing to the set.
        Set<RoleOrgMappingEntity> mappings = this.roleOrgMappingRepository.findByOrgCodeAndRoleIds(orgCode,
                roleIds);
        // Nothing is deleted when no listed role is bound.
        if (!CollectionUtils.isEmpty(mappings)) {
            this.roleOrgMappingRepository.deleteAll(mappings);
        }
    }

    @Override
    public List<OrganizationVo> findByRoleId(String roleId) {
        // A new empty list is returned for a blank id, an unknown role or a role with no mappings,
        // so callers never receive null.
        if (StringUtils.isBlank(roleId)) {
            return Lists.newArrayList();
        }
        RoleVo role = roleService.findById(roleId);
        if (role == null) {
            return Lists.newArrayList();
        }
        Set<RoleOrgMappingEntity> roleOrgs = this.roleOrgMappingRepository.findByRole(role.getRoleCode());
        if (CollectionUtils.isEmpty(roleOrgs)) {
            return Lists.newArrayList();
        }
        List<OrganizationVo> orgs = new ArrayList<>();
        for (RoleOrgMappingEntity roleOrg : roleOrgs) {
            // Mappings whose org code no longer resolves to an organization are left out, so the
            // list can be shorter than the stored mappings.
            OrganizationVo org = this.organizationService.findByCode(roleOrg.getOrgCode());
            if (org != null) {
                orgs.add(org);
            }
        }
        return orgs;
    }
}
