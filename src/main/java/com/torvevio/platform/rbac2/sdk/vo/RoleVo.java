/*
 * Holds one tenant-scoped role as kept in the role cache, with its parent and child roles and the
 * user accounts that hold it, grouped by module name. The cacheInvalid flag marks an entry for
 * reloading. As a primitive it starts false, so a fresh instance counts as valid until it is set
 * otherwise. Parent and children are independent references that the setters do not keep
 * consistent.
 */
package com.torvevio.platform.rbac2.sdk.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;
import java.util.Set;

/**
 * 角色信息（租户维度），角色缓存中的节点
 */
@ApiModel(value = "RoleVo", description = "角色信息（租户维度），角色缓存中的节点")
public class RoleVo extends UuidVo {

  /**
   * Fixed serialization version; changing it breaks reading back instances written under the old
   * value.
   */
  private static final long serialVersionUID = 1029904010070862119L;

  /** 租户编码 */
  @ApiModelProperty(name = "tenantCode", value = "租户编码")
  private String tenantCode;

  /** 角色编码 */
  @ApiModelProperty(name = "roleCode", value = "角色编码")
  private String roleCode;

  /** 角色名称 */
  @ApiModelProperty(name = "roleName", value = "角色名称")
  private String roleName;

  /** 状态：1正常，0禁用 */
  @ApiModelProperty(name = "tstatus", value = "状态：1正常，0禁用")
  private Integer tstatus;

  /** 父级角色 */
  @ApiModelProperty(name = "parent", value = "父级角色")
  private RoleVo parent;

  /** 子级角色 */
  @ApiModelProperty(name = "children", value = "子级角色")
  private Set<RoleVo> children;

  /** 缓存是否已经失效（需要重新载入） */
  @ApiModelProperty(name = "cacheInvalid", value = "缓存是否已经失效（需要重新载入）")
  private boolean cacheInvalid;

  /** 按模块名分组的、具备该角色的用户账号 */
  @ApiModelProperty(name = "userAccountMaps", value = "按模块名分组的、具备该角色的用户账号")
  private Map<String, Set<String>> userAccountMaps;

  public String getTenantCode() {
    return tenantCode;
  }

  public void setTenantCode(String tenantCode) {
    this.tenantCode = tenantCode;
  }

  public String getRoleCode() {
    return roleCode;
  }

  public void setRoleCode(String roleCode) {
    this.roleCode = roleCode;
  }

  public String getRoleName() {
    return roleName;
  }

  public void setRoleName(String roleName) {
    this.roleName = roleName;
  }

  public Integer getTstatus() {
    return tstatus;
  }

  public void setTstatus(Integer tstatus) {
    this.tstatus = tstatus;
  }

  public RoleVo getParent() {
    return parent;
  }

  public void setParent(RoleVo parent) {
    this.parent = parent;
  }

  public Set<RoleVo> getChildren() {
    return children;
  }

  public void setChildren(Set<RoleVo> children) {
    this.children = children;
  }

  /**
   * The boolean getter uses the is prefix, so bean tools expose the property under the name
   * cacheInvalid.
   */
  public boolean isCacheInvalid() {
    return cacheInvalid;
  }

  public void setCacheInvalid(boolean cacheInvalid) {
    this.cacheInvalid = cacheInvalid;
  }

  /**
   * Keys are module names and values are sets of account strings. The map is null until set, and
   * the stored map itself is returned rather than a copy made here.
   */
  public Map<String, Set<String>> getUserAccountMaps() {
    return userAccountMaps;
  }

  public void setUserAccountMaps(Map<String, Set<String>> userAccountMaps) {
    this.userAccountMaps = userAccountMaps;
  }

}
