package com.torvevio.platform.user2.sdk.event;

import com.torvevio.platform.user2.sdk.vo.PositionVo;
import com.torvevio.platform.user2.sdk.vo.UserVo;

/**
 * <p>
 * Title: PositionEventListener.java
 * </p>
 * <p>
 * Description: 岗位事件监听接口
 * </p>
 */
public interface PositionEventListener {

	/**
	 * 发起新增岗位事件
	 *
	 * @param vo 岗位对象
	 */
	public void onPositionCreated(PositionVo vo);

	/**
	 * 发起修改岗位事件
	 *
	 * @param vo 岗位对象
	 */
	public void onPositionUpdated(PositionVo vo);

	/**
	 * 发起岗位解绑用户事件
	 *
	 * @param vo 岗位对象
	 * @param userVo 用户对象
	 */
	public void onUnbindUser(PositionVo vo, UserVo userVo);
}
