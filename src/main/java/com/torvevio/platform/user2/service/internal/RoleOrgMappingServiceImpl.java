/*
 * Manages role-to-organization mapping rows for the current tenant, binding, rebinding and
 * unbinding from either the role side or the organization side. Each bind loops over its targets,
 * checks them in validateBindOrg against the cardinality set in the tenant's user mapping setting,
 * and saves a mapping that refers to the organization by id. Rebinds delete and flush the old rows
 * before reusing the bind methods, so the validation counts do not see the rows being replaced.
 * After every write, the role cache is told to refresh each affected role code.
 */
package com.torvevio.platform.user2.service.internal;

import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.common.enums.RbacRelationEnum;
import com.torvevio.platform.rbac2.sdk.service.RoleVoCacheService;
import com.torvevio.platform.rbac2.sdk.vo.RoleVo;
import com.torvevio.platform.user2.entity.OrganizationEntity;
import com.torvevio.platform.user2.entity.RoleOrgMappingEntity;
import com.torvevio.platform.user2.entity.UserMappingSettingEntity;
import com.torvevio.platform.user2.repository.RoleOrgMappingRepository;
import com.torvevio.platform.user2.sdk.service.organization.OrganizationVoService;
import com.torvevio.platform.user2.sdk.vo.OrganizationVo;
import com.torvevio.platform.user2.service.UserMappingSettingService;
import com.torvevio.platform.user2.service.organization.RoleOrgMappingService;

import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring singleton whose fields are all injected collaborators, so no per-call state is kept
 * between requests.
 */
@Service
public class RoleOrgMappingServiceImpl implements RoleOrgMappingService {

  /**
   * Source of the mapping rows and of the count queries that validateBindOrg uses to enforce its
   * rules.
   */
  @Autowired
  private RoleOrgMappingRepository roleOrgMappingRepository;
  /**
   * Looks roles up by tenant plus role code, and also receives the notifyCacheRefresh calls made
   * after each write.
   */
  @Autowired
  private RoleVoCacheService roleVoService;
  @Autowired
  private OrganizationVoService organizationVoService;
  /**
   * Supplies the single setting row whose userOrgRelation decides which cardinality rule
   * validateBindOrg applies.
   */
  @Autowired
  private UserMappingSettingService userMappingSettingService;

  @Transactional
  @Override
  public void bindRoleOrgs(String roleCode, String[] orgIds) {
    // Commons Lang notEmpty throws NullPointerException for a null array and
    // IllegalArgumentException for an empty one, so neither case reaches a query.
    Validate.notBlank(roleCode, "进行组织机构-角色绑定时，必须指定当前的角色信息!");
    Validate.notEmpty(orgIds, "进行组织机构-角色绑定时,至少传入一个组织机构技术编号信息!");
    // The tenant comes from the calling context, not a parameter, so every row written or counted
    // belongs to the caller's tenant.
    String tenantCode = TenantUtils.getTenantCode();
    RoleVo role = roleVoService.findByTenantCodeAndRoleCode(tenantCode, roleCode);
    Validate.notNull(role, "未找到角色信息");
    //查询专属关联关系的配置表
    UserMappingSettingEntity userMappingSetting = userMappingSettingService
        .findOne();

    // If any organization fails validation, the runtime exception rolls back the rows already
    // saved for earlier organizations in this transaction.
    for (String orgId : orgIds) {
      OrganizationVo org = organizationVoService.findById(orgId);
      Validate.notNull(org, "未找到组织机构：%s", orgId);
      validateBindOrg(userMappingSetting, tenantCode, role, org);
      RoleOrgMappingEntity mapping = new RoleOrgMappingEntity();
      mapping.setRoleCode(roleCode);
      // Only the id is set, so the entity acts as a foreign-key reference; the full organization
      // was loaded above only for validation.
      OrganizationEntity organizationEntity = new OrganizationEntity();
      organizationEntity.setId(orgId);
      mapping.setOrg(organizationEntity);
      mapping.setTenantCode(tenantCode);
      roleOrgMappingRepository.save(mapping);
    }
    // One refresh is enough because every row saved in the loop carries the same role code.
    roleVoService.notifyCacheRefresh(tenantCode, roleCode);
  }

  /**
   * 重新绑组织机构列表操作
   *
   * @param roleCode 角色业务编号
   * @param orgIds   组织机构列表
   */
  @Transactional
  @Override
  public void rebindRoleOrgs(String roleCode, String[] orgIds) {
    String tenantCode = TenantUtils.getTenantCode();
    Validate.notBlank(roleCode, "进行组织机构-角色绑定时，必须指定当前的角色业务编号信息!");
    RoleVo role = roleVoService.findByTenantCodeAndRoleCode(tenantCode, roleCode);
    Validate.notNull(role, "未找到角色信息");
    //首先删除所有
    roleOrgMappingRepository.deleteByTenantCodeAndRoleCode(tenantCode, roleCode);
    // The flush sends the delete to the database before bindRoleOrgs counts rows; under
    // MANY_TO_ONE, moving role R from org A to org B would otherwise still count A's row and be
    // rejected.
    roleOrgMappingRepository.flush();
    // A null or empty array just clears the role's bindings, because bindRoleOrgs rejects an empty
    // array.
    if (orgIds != null && orgIds.length > 0) {
      this.bindRoleOrgs(roleCode, orgIds);
    } else {
      roleVoService.notifyCacheRefresh(tenantCode, roleCode);
    }
  }

  private void validateBindOrg(UserMappingSettingEntity userMappingSetting, String tenantCode,
                               RoleVo role,
                               OrganizationVo org) {
    Validate.notNull(org, "未找到对应组织机构");
    Validate.notNull(role, "未找到对应角色");
    Validate.notBlank(role.getId(), "未找到对应角色ID");
    String orgId = org.getId();
    long count = 0;

    // Runs under every relation setting, so binding the same pair twice is rejected whatever the
    // cardinality.
    count = roleOrgMappingRepository.countByOrgAndRoleCode(role.getRoleCode(), orgId);
    Validate.isTrue(count == 0,
        //无论哪种关联关系，角色和组织机构已经存在绑定关系时，都不能重复绑定
        "在批量绑定时,指定组织机构[%s]已经绑定了，不能重复绑定，请检查!!", org.getOrgName()
    );
    // The value is compared with each enum's getRelation; a value that matches none adds no rule
    // beyond the duplicate check above.
    int bindRelation = userMappingSetting.getUserOrgRelation();
    if ( //多对多场景，不进行特殊处理
        bindRelation == RbacRelationEnum.MANY_TO_MANY.getRelation()) {

    }
    //多对一约束：角色已经绑定了组织机构时，不能再绑定
    if (bindRelation == RbacRelationEnum.MANY_TO_ONE.getRelation()) {
      // The count covers all of the tenant's rows for this role, so a role that already has one
      // organization cannot take a second.
      count = roleOrgMappingRepository.countByTenantCodeAndRoleCode(tenantCode, role.getRoleCode());
      Validate.isTrue(count == 0,
          "在批量绑定时,角色和组织多对一，指定角色[%s]已经绑定了组织，不能继续绑定，请检查!",
          role.getRoleCode());
    }
    //一对多约束：组织机构已经绑定了角色时，不能再绑定
    if (bindRelation == RbacRelationEnum.ONE_TO_MANY.getRelation()) {
      // Counts by organization id alone, so an organization already linked to any role is refused
      // another.
      count = roleOrgMappingRepository.countByOrg(orgId);
      Validate.isTrue(count == 0,
          "在批量绑定时,角色和组织一对多，指定组织[%s]已经绑定角色角色，不能继续绑定，请检查!",
          org.getOrgName());
    }
    //一对一约束：组织机构和角色都只能绑定一次
    if (bindRelation == RbacRelationEnum.ONE_TO_ONE.getRelation()) {
      // Both sides must be unbound: the organization and the role each need a count of zero.
      long countOrganization = roleOrgMappingRepository.countByOrg(orgId);
      Validate.isTrue(countOrganization == 0,
          "在批量绑定时,角色和组织一对一，指定角色[%s]已经绑定了组织，不能继续绑定，请检查!",
          role.getRoleCode());
      long countRole = roleOrgMappingRepository.countByTenantCodeAndRoleCode(tenantCode, role.getRoleCode());
      Validate.isTrue(countRole == 0,
          "在批量绑定时,角色和组织一对一，指定组织[%s]与角色不能继续绑定，请检查!",
          org.getOrgName());
    }
  }

  /**
   * 解除角色和组织机构之间的关系
   *
   * @param roleCode 角色业务编号
   * @param orgIds   组织列表
   */
  @Transactional
  @Override
  public void unbindRoleOrgs(String roleCode, String[] orgIds) {
    String tenantCode = TenantUtils.getTenantCode();
    Validate.notBlank(roleCode, "进行组织机构-角色解绑时，必须指定当前的角色业务编号!");
    Validate.isTrue(orgIds != null && orgIds.length > 0, "进行组织机构-角色解绑时,至少传入一个组织机构编号信息!");
    RoleVo role = roleVoService.findByTenantCodeAndRoleCode(tenantCode, roleCode);
    Validate.notNull(role, "未找到角色信息:%s", roleCode);
    // Pairs with no mapping are skipped, so unbinding an organization that is not bound is not an
    // error.
    for (String orgId : orgIds) {
      RoleOrgMappingEntity mapping = roleOrgMappingRepository.findByOrgAndRoleCode(orgId, roleCode);
      if (mapping != null) {
        roleOrgMappingRepository.delete(mapping);
      }
    }
    roleVoService.notifyCacheRefresh(tenantCode, roleCode);
  }

  /**
   * 绑定组织机构关联的角色操作
   *
   * @param orgId     组织机构编号
   * @param roleCodes 角色编号列表
   */
  @Transactional
  @Override
  public void bindOrgRoles(String orgId, String[] roleCodes) {
    String tenantCode = TenantUtils.getTenantCode();
    Validate.notBlank(orgId, "进行组织机构-角色绑定时，必须指定当前的组织机构信息!");
    Validate.notEmpty(roleCodes, "进行组织机构-角色绑定时,至少传入一个角色业务编号信息!");
    OrganizationVo org = organizationVoService.findById(orgId);
    Validate.notNull(org, "未找到组织机构：%s", orgId);
    UserMappingSettingEntity userMappingSetting = userMappingSettingService
        .findOne();
    for (String roleCode : roleCodes) {
      RoleVo role = roleVoService.findByTenantCodeAndRoleCode(tenantCode, roleCode);
      Validate.notNull(role, "未找到角色：%s", roleCode);
      validateBindOrg(userMappingSetting, tenantCode, role, org);
      RoleOrgMappingEntity mapping = new RoleOrgMappingEntity();
      OrganizationEntity organizationEntity = new OrganizationEntity();
      organizationEntity.setId(orgId);
      mapping.setOrg(organizationEntity);
      mapping.setRoleCode(roleCode);
      mapping.setTenantCode(tenantCode);
      // saveAndFlush makes each new row visible to the next role's count queries; under
      // ONE_TO_MANY, two roles for one org give countByOrg 1 on the second pass, which is
      // rejected.
      roleOrgMappingRepository.saveAndFlush(mapping);
    }
    // Each requested role gets its own refresh because the role codes differ.
    for (String roleCode : roleCodes) {
      roleVoService.notifyCacheRefresh(tenantCode, roleCode);
    }
  }

  /**
   * 重新绑组织机构关联的角色操作
   *
   * @param orgId     组织机构编号
   * @param roleCodes 角色业务编号列表
   */
  @Transactional
  @Override
  public void rebindOrgRoles(String orgId, String[] roleCodes) {
    Validate.notBlank(orgId, "进行组织机构-角色绑定时，必须指定当前的组织机构信息!");
    OrganizationVo org = organizationVoService.findById(orgId);
    Validate.notNull(org, "未找到组织机构：%s", orgId);
    // The old rows are read before deletion, since after deleteByOrgId they can no longer be found
    // to learn which roles need a refresh.
    Set<RoleOrgMappingEntity> oldMappings = roleOrgMappingRepository.findDetailsByOrgId(orgId);
    //快速删除所有
    roleOrgMappingRepository.deleteByOrgId(orgId);
    roleOrgMappingRepository.flush();
    // There is no empty check here, so a null or empty roleCodes array fails inside bindOrgRoles
    // and the exception rolls back the delete above.
    this.bindOrgRoles(orgId, roleCodes);
    // bindOrgRoles refreshes only the new roles; the roles that were bound before are refreshed here.
    for (RoleOrgMappingEntity oldMapping : oldMappings) {
      // Uses the tenant code stored on each old row rather than the current context tenant.
      roleVoService.notifyCacheRefresh(oldMapping.getTenantCode(), oldMapping.getRoleCode());
    }
  }

  /**
   * 解除组织机构关联的角色操作
   *
   * @param orgId     组织编号
   * @param roleCodes 角色业务编号列表
   */
  @Transactional
  @Override
  public void unbindOrgRoles(String orgId, String[] roleCodes) {
    String tenantCode = TenantUtils.getTenantCode();
    Validate.notBlank(orgId, "进行组织机构-角色解绑时，必须指定当前的组织机构信息!");
    Validate.notEmpty(roleCodes, "进行组织机构-角色解绑时,至少传入一个角色业务编号信息!");
    OrganizationVo org = organizationVoService.findById(orgId);
    Validate.notNull(org, "未找到组织机构：%s", orgId);
    // A single query covers all the codes, and every requested code is refreshed below even if it
    // had no mapping.
    Set<RoleOrgMappingEntity> mappings = roleOrgMappingRepository.findByOrgAndRoleCodes(orgId, roleCodes);
    if (!CollectionUtils.isEmpty(mappings)) {
      roleOrgMappingRepository.deleteAll(mappings);
      roleOrgMappingRepository.flush();
    }
    for (String roleCode : roleCodes) {
      roleVoService.notifyCacheRefresh(tenantCode, roleCode);
    }
  }

  /**
   * 根据给定的角色列表查询对应的机构信息，当前未实现，始终返回null
   *
   * @param tenantCode 租户编号
   * @param roleCodes  角色业务编号列表
   * @return null
   */
  @Override
  public Set<RoleOrgMappingEntity> findByTenantCodeAndRoleCodes(String tenantCode, String[] roleCodes) {
    return null;
  }
}
