package com.torvevio.platform.user2.sdk.event;

import com.torvevio.platform.user2.sdk.vo.OrganizationVo;

/**
 * <p>
 * Title: OrganizationEventListener.java
 * </p>
 * <p>
 * Description: 组织机构事件监听接口
 * </p>
 */
public interface OrganizationEventListener {
  /**
   * 发起新增组织机构事件
   *
   * @param vo 组织机构实体对象
   */
  public void onCreated(OrganizationVo vo);

  /**
   * 发起修改组织机构事件
   *
   * @param vo 组织机构实体对象
   */
  public void onUpgraded(OrganizationVo vo);

  /**
   * 发起删除组织机构事件
   *
   * @param vo 组织机构实体对象
   */
  public void onDeleted(OrganizationVo vo);
}
