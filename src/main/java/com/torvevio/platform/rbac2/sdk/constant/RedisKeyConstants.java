/*
 * Holds the String.format pattern for the Redis role code index key; the class cannot be
 * instantiated.
 */
package com.torvevio.platform.rbac2.sdk.constant;

public class RedisKeyConstants {
  /** 角色编码索引的 key 格式 **/
  public static final String ROLE_CODE_INDEX = "role:code:index:%s";

  private RedisKeyConstants() {
    throw new IllegalStateException("静态资源类不能实例化");
  }
}
