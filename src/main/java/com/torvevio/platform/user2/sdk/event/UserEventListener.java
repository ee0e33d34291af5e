package com.torvevio.platform.user2.sdk.event;

import com.torvevio.platform.user2.sdk.vo.UserVo;

/**
 * <p>
 * Title: UserEventListener.java
 * </p>
 * <p>
 * Description: 用户事件监听接口
 * </p>
 */
public interface UserEventListener {
  /**
   * 发起新增用户事件
   *
   * @param userVo 用户实体对象
   */
  public void onCreated(UserVo userVo);

  /**
   * 发起修改用户事件
   *
   * @param userVo 用户实体对象
   */
  public void onUpgraded(UserVo userVo);

  /**
   * 发起删除用户事件
   *
   * @param userVo 用户实体对象
   */
  public void onDeleted(UserVo userVo);
}
