package com.torvevio.platform.core.common.enums;

/**
 * 数据权限按哪类用户关系划分：角色、岗位、用户组、组织
 */
public enum AuthTypeEnum {
  ROLE, POSITION, GROUP, ORG;
}
