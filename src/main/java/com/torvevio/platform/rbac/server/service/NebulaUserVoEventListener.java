/*
 * Callback contract for parties subscribed to user events, receiving the UserVo when a user is
 * created and when it is updated.
 */
package com.torvevio.platform.rbac.server.service;

import com.torvevio.platform.rbac.server.vo.UserVo;

public interface NebulaUserVoEventListener {
	/**
	 * 
	 * <p>
	 * 在创建用户的时候发出的监听函数，如果对用户创建事件有订阅，则订阅方使用该方法进行接收
	 * </p>
	 */
	public void onUserCreate(UserVo user);

	/**
	 * 
	 * <p>
	 * 在更新用户的时候发出的监听函数，如果对用户更新事件有订阅，则订阅方使用该方法进行接收
	 * </p>
	 */
	public void onUserUpdate(UserVo user);
}
