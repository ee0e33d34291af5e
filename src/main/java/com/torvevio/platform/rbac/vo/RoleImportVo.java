/*
 * Maps one spreadsheet row of a role import onto seven string fields, with each column's position
 * and title given by its annotation. The import begins at the start row set on the class
 * annotation. Flags and codes that RoleVo types as Boolean or Integer arrive here as raw cell
 * text, and the parent is named by its role code instead of an object.
 */
package com.torvevio.platform.rbac.vo;

import com.torvevio.platform.imports.local.annotations.NebulaExcelImport;
import com.torvevio.platform.kuiper.starter.common.excel.NebulaExcelColumn;

import java.io.Serializable;

/**
 * 角色导入的Excel行：角色编号、名称、说明、是否系统角色、角色类型、状态与父角色编号
 */
@NebulaExcelImport(startRow = 1)
public class RoleImportVo implements Serializable {

  /**
   * Fixed serialization version for this class.
   */
  private static final long serialVersionUID = 29000301743431L;

  @NebulaExcelColumn(order = 0, title = "角色编号")
  private String roleCode;

  @NebulaExcelColumn(order = 1, title = "角色名称")
  private String roleName;

  @NebulaExcelColumn(order = 2, title = "角色说明")
  private String comment;

  /**
   * Text of the "is system role" cell, not a Boolean.
   */
  @NebulaExcelColumn(order = 3, title = "是否系统角色")
  private String denyDes;

  /**
   * Role type as cell text, whereas RoleVo stores it as an Integer.
   */
  @NebulaExcelColumn(order = 4, title = "角色类型")
  private String roleType;

  /**
   * Status as cell text, whereas RoleVo stores it as a 1/0 Integer.
   */
  @NebulaExcelColumn(order = 5, title = "角色状态")
  private String statusDes;

  /**
   * Parent is referenced by role code; it may be empty for a top-level role.
   */
  @NebulaExcelColumn(order = 6, title = "父角色编号")
  private String parentCode;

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

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public String getDenyDes() {
    return denyDes;
  }

  public void setDenyDes(String denyDes) {
    this.denyDes = denyDes;
  }

  public String getRoleType() {
    return roleType;
  }

  public void setRoleType(String roleType) {
    this.roleType = roleType;
  }

  public String getStatusDes() {
    return statusDes;
  }

  public void setStatusDes(String statusDes) {
    this.statusDes = statusDes;
  }

  public String getParentCode() {
    return parentCode;
  }

  public void setParentCode(String parentCode) {
    this.parentCode = parentCode;
  }

}
