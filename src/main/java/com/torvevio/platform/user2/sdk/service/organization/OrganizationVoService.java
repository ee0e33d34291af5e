package com.torvevio.platform.user2.sdk.service.organization;

import com.torvevio.platform.user2.sdk.dto.OrganizationConditionDto;
import com.torvevio.platform.user2.sdk.vo.OrganizationVo;

import java.util.List;
import java.util.Set;

/**
 * <p>
 * Title: OrganizationVoService.java
 * </p>
 * <p>
 * Description: 组织机构视图服务
 * </p>
 */
public interface OrganizationVoService {
  /**
   * Tenant-wide cache identifier for the organization tree. It is the organization counterpart of
   * TENANT_POSITION_ROOT_NOTIFY in PositionVoService. As an interface constant it is a
   * compile-time String constant, so classes compiled against it copy the text into their own
   * bytecode. If the value changes, every class that reads it must be rebuilt together; otherwise
   * one side keeps the old text and the identifiers no longer match.
   */
  public static final String TENANT_ORG_ROOT_NOTIFY = "_TENANT_ORG_ROOT_NOTIFY";

  /**
   * Code-level companion of TENANT_ORG_ROOT_NOTIFY. The two texts must stay different; if they
   * became equal, a tenant-wide identifier and a code-level one could not be told apart. The same
   * inlining rule applies, so change it only together with everything that uses it.
   */
  public static final String TENANT_ORGCODE_ROOT_NOTIFY = "_TENANT_ORGCODE_ROOT_NOTIFY";

  /**
   * 刷新指定租户对应的组织机构信息
   * 
   * @param tenantCode 指定的租户业务编号
   */
  public void notifyCacheRefresh(String tenantCode);

  /**
   * 刷新指定租户对应的组织机构信息
   * 
   * @param tenantCode 指定的租户业务编号
   * @param code 缓存刷新发生改变的组织机构编号
   */
  public void notifyCacheRefresh(String tenantCode, String code);

  /**
   * 清除指定租户对应的组织机构缓存信息
   * 
   * @param tenantCode 指定的租户业务编号
   */
  public void clearCache(String tenantCode);

  /**
   * 清除指定租户对应的组织机构缓存信息
   * 
   * @param tenantCode 指定的租户业务编号
   * @param id 需要清空缓存的组织机构技术编号
   */
  public void clearCache(String tenantCode, String id);

  /**
   * 更新用户账户的主要组织机构信息
   *
   * @param username 用户账号
   * @param orgCode  变更后的主要组织机构的业务编号
   */
  public void updateUserMainOrg(String username, String orgCode);

  /**
   * 根据提供的租户业务编号，获取租户业务编号指定的企业中，所有组织机构构成的树形结构信息
   * 
   * @param tenantCode 企业业务编号
   * @return 租户业务编号指定企业下，所有组织机构的树形结构信息
   */
  Set<OrganizationVo> findAll(String tenantCode);

  /**
   * 根据用户编号寻找其名下主要组织机构的数据主键
   * 
   * @param userId 领域对象用户的数据主键
   * @return 用户名下主要组织机构的数据主键
   */
  String findMainOrgByUserId(String userId);

  /**
   * 根据组织机构名称，获取租户对应的组织机构信息
   * 
   * @param tenantCode 组织机构所属企业的业务编号
   * @param orgName    组织机构名称
   * @return 符合条件的组织机构集合，该集合只有一组信息，否则是错误数据
   */
  Set<OrganizationVo> findByTenantCodeAndOrgName(String tenantCode, String orgName);

  /**
   * 根据组织机构名称，获取租户对应的组织机构信息
   * 
   * @param tenantCode 组织机构所属企业的业务编号
   * @param orgName    组织机构名称
   * @return 根据名称进行模糊匹配
   */
  Set<OrganizationVo> findByTenantCodeAndOrgNameLike(String tenantCode, String orgName);

  /**
   * 根据组织机构的业务编号，使用租户业务编号进行查询
   * 
   * @param tenantCode 组织机构所属企业的业务编号
   * @param orgCode    组织机构业务编号
   * @return 当前符合查询条件的组织机构实体信息
   */
  OrganizationVo findByTenantCodeAndOrgCode(String tenantCode, String orgCode);

  /**
   * 根据组织机构的业务编号集合，使用租户业务编号进行查询
   * 
   * @param tenantCode 组织机构所属企业的业务编号
   * @param orgCodes   组织机构业务编号集合
   * @return 当前符合查询条件的组织机构实体信息
   */
  Set<OrganizationVo> findByTenantCodeAndOrgCodes(String tenantCode, String[] orgCodes);

  /**
   * 根据租户业务编号和组织机构的层级，查询该层级下的组织机构信息
   * 
   * @param tenantCode 当前组件使用的租户业务编号
   * @param level      层级
   * @return 提供的租户信息下，对应层级下的组织机构实体对象集合
   */
  Set<OrganizationVo> findByTenantCodeAndLevel(String tenantCode, Integer level);

  /**
   * 根据层级、类型和父节点信息，查询下级组织机构信息
   * 
   * @param tenantCode        企业业务编号
   * @param level             上级的层级
   * @param type              指定的下级组织机构的类型
   * @param parentOrgCode     指定的父级组织机构的业务编号
   * @return 返回指定组织机构、指定层级以及指定类型的下级组织机构实体信息
   */
  Set<OrganizationVo> findByTenantCodeAndLevelAndType(String tenantCode, Integer level, Integer type,
      String parentOrgCode);

  /**
   * 根据当前用户的用户数据主键，找到当前用户所对应的组织机构信息
   * 
   * @param tenantCode 租户信息
   * @param userId     当前用户的用户对象数据主键
   * @return 用户所对应的组织机构信息
   */
  Set<OrganizationVo> findByTenantCodeAndUserId(String tenantCode, String userId);

  /**
   * 根据当前用户的用户账号，找到当前用户所对应的组织机构信息
   * 
   * @param tenantCode 租户信息
   * @param username   当前用户的用户账号
   * @return 用户所对应的组织机构信息
   */
  Set<OrganizationVo> findByTenantCodeAndAccount(String tenantCode, String username);

  /**
   * 根据租户编号寻找组织机构树的根节点信息
   * 
   * @param tenantCode 租户编号
   * @return 根组织机构实体对象集合
   */
  List<OrganizationVo> findByNullParent(String tenantCode);

  /**
   * 根据租户编号寻找组织机构树的根节点信息
   * 
   * @param tenantCode 租户编号
   * @param status     有效状态
   * @return 根组织机构实体对象集合
   */
  List<OrganizationVo> findByNullParentAndStatus(String tenantCode, Integer status);

  /**
   * 查找指定父级组织机构名下所有的子级组织机构信息
   * 
   * @param superior 父级组织机构的数据主键
   * @return 下级所有组织机构信息
   */
  Set<OrganizationVo> findByParent(String superior);

  /**
   * 查找指定父级组织机构数组名下所有的子级组织机构信息
   *
   * @param superior 父级组织机构的数据主键数组
   * @return 下级所有组织机构信息
   */
  public Set<OrganizationVo> findByParents(String[] superior);

  /**
   * 根据父级组织机构、指定有效状态查找下级组织机构集合信息
   * 
   * @param superior 父级组织机构的数据主键
   * @param status   指定的下级组织机构的有效性状态
   * @return 下级有效的组织机构集合信息
   */
  Set<OrganizationVo> findByParentAndStatus(String superior, Integer status);

  /**
   * 根据指定的组织机构父级组织机构信息以及组织机构业务编号集合信息，筛选处在组织机构业务编号集合中，且对应父级组织机构的子级组织机构集合信息
   *
   * @param superior 父级组织机构的数据主键数组
   * @param codes    指定的下级组织机构业务编号集合
   * @return 指定业务编号集合中，满足父级组织机构要求的下级组织机构集合
   */
  Set<OrganizationVo> findByParentAndOrgCodes(String[] superior, String[] codes);

  /**
   * 根据组织机构id查询组织机构详细信息
   *
   * @param organizationId 组织机构的数据主键
   * @return 查询到的组织机构实体对象信息
   */
  OrganizationVo findById(String organizationId);

  /**
   * 根据组织机构的数据主键集合信息，获取组织机构视图信息列表
   *
   * @param organizationIds 组织机构的数据主键集合
   * @return 指定数据主键集合对应的组织机构视图信息集合
   */
  Set<OrganizationVo> findByIds(List<String> organizationIds);

  /**
   * 寻找指定层级下的父级组织机构信息
   * 
   * @param level 指定组织机构的层级
   * @return 指定层级的父级组织机构集合信息
   */
  Set<OrganizationVo> findParentsByLevel(Integer level);

  /**
   * 根据组织机构编号获取组织机构树结构信息
   *
   * @param id 组织机构编号
   * @return 组织机构树结构信息
   */
  public Set<OrganizationVo> findByIdForTree(String id);

  /**
   * 根据用户编号获取组织机构树结构信息
   *
   * @param id 用户编号
   * @return 组织机构树结构信息
   */
  public Set<OrganizationVo> findByUserIdForTree(String id);

  /**
   * 根据组织机构查询条件获取组织机构树结构信息
   *
   * @param organizationConditionDto 组织机构查询条件
   * @return 组织机构树结构信息
   */
  Set<OrganizationVo> findByConditionsForTree(OrganizationConditionDto organizationConditionDto);

  /**
   * 根据组织机构查询条件获取下级组织机构信息（包括合计数）
   *
   * @param organizationConditionDto 组织机构查询条件
   * @return 组织机构信息
   */
  Set<OrganizationVo> findByConditionsForReverseTree(OrganizationConditionDto organizationConditionDto);
}
