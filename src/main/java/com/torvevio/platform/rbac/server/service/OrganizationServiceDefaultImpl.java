/*
 * Adapts the user module's organization service to this package's OrganizationVo and implements
 * only findByCode. Every other override throws IllegalArgumentException whose message names the
 * method. findByCode fetches the user-module organization and copies it into a new OrganizationVo
 * through NebulaToolkitService, so callers receive the local type. A caller that reaches any other
 * method gets the exception at call time, not at startup.
 */
package com.torvevio.platform.rbac.server.service;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.rbac.server.vo.OrganizationVo;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 程序中rbac的组织机构服务：建立在user v1 的组织机构服务之上，只实现数据权限（关联值的查询）用到的方法，
 * 其余方法如适配器一样抛出未实现异常
 */
@Service
public class OrganizationServiceDefaultImpl extends AbstractOrganizationServiceAdapter {

  /**
   * The user module's organization service, referenced by full name, which supplies the
   * organization that findByCode looks up.
   */
  @Autowired
  private com.torvevio.platform.user.common.service.organization.OrganizationService organizationService;
  /**
   * Performs the copy from the user-module organization into OrganizationVo.
   */
  @Autowired
  private NebulaToolkitService nebulaToolkitService;

  /**
   * 按编码查询组织机构（数据权限中组织机构种类的关联值）
   */
  @Override
  public OrganizationVo findByCode(String code) {
    // The lookup result goes straight into copyObjectByWhiteList, with OrganizationVo as the
    // target type and HashSet and ArrayList as the extra class arguments.
    return this.nebulaToolkitService.copyObjectByWhiteList(this.organizationService.findByCode(code), OrganizationVo.class, HashSet.class, ArrayList.class);
  }

  @Override
  public void updateUserMainOrg(String userId, String orgId) {
    // Nothing is updated, because the call fails before any data is touched.
    throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.updateUserMainOrg接口");
  }

  @Override
  public List<OrganizationVo> findByNullParent() {
    throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.findByNullParent接口");
  }

  @Override
  public List<OrganizationVo> findByParent(String parentOrgId) {
    throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.findByParent接口");
  }

  @Override
  public List<OrganizationVo> findTreeByConditions(Map<String, Object> conditions) {
    // The conditions map is not read, and the call throws whatever it holds.
    throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.findTreeByConditions接口");
  }

  @Override
  public List<OrganizationVo> findByNullParentAndStatus(Integer status) {
    throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.findByNullParentAndStatus接口");
  }

  @Override
  public List<OrganizationVo> findByParentAndStatus(String parentOrgId, Integer status) {
    throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.findByParentAndStatus接口");
  }

  @Override
  public JSONArray findByOrgName(String orgName) {
    // No JSONArray is produced; the call fails like the other unimplemented lookups.
    throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.findByOrgName接口");
  }

  @Override
  public JSONArray findByUserId(String userId) {
    throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.findByUserId接口");
  }

  @Override
  public OrganizationVo findDetailsById(String orgId) {
    throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.findDetailsById接口");
  }

  @Override
  public Object[] findUnbindOrgById(String orgId) {
    throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.findUnbindOrgById接口");
  }

  @Override
  public List<OrganizationVo> findAll() {
    throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.findAll接口");
  }

  @Override
  public Set<OrganizationVo> findOrgByUserId(String userId) {
    throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.findOrgByUserId接口");
  }

  @Override
  public Set<OrganizationVo> findByIds(List<String> orgIds) {
    // The id list is not read, so an empty list also throws.
    throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.findByIds接口");
  }

  @Override
  public List<OrganizationVo> findRootOrg() {
    throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.findRootOrg接口");
  }

  @Override
  public OrganizationVo findById(String orgId) {
    throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.findById接口");
  }

  @Override
  public Set<OrganizationVo> findByOrgNameLike(String orgName) {
    throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.findByOrgNameLike接口");
  }

  @Override
  public OrganizationVo findByChild(String childOrgId) {
    throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.findByChild接口");
  }

  @Override
  public OrganizationVo findMainOrgByUserId(String userId) {
    throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.findMainOrgByUserId接口");
  }

  @Override
  public Set<OrganizationVo> findByPrincipal(Integer type, Principal principal) {
    // Neither the type nor the principal is read, and the call always throws.
    throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.findByPrincipal接口");
  }
}
