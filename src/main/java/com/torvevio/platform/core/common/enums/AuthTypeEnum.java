/*
 * Five relation kinds a data permission can be keyed on, as plain constants.
 */
package com.torvevio.platform.core.common.enums;

/**
 * 数据权限按哪类用户关系划分：用户、角色、岗位、用户组、组织（与内置的五种权限种类一一对应）
 */
public enum AuthTypeEnum {
  USER, ROLE, POSITION, GROUP, ORG;
}
