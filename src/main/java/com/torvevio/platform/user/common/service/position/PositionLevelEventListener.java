/*
 * Callback contract invoked when a position level is created, updated or deleted; all three
 * methods are abstract, so every implementer must supply each one.
 */
package com.torvevio.platform.user.common.service.position;

import com.torvevio.platform.user.common.vo.PositionLevelVo;

public interface PositionLevelEventListener {

	/**
	 * 权限模块可以监听岗位层级的增删改事件，并处理相应的扩展逻辑
	 * 
	 * @param positionLevel
	 */
	void onPositionLevelCreated(PositionLevelVo positionLevel);
	
	/**
	 * 权限模块可以监听岗位层级的增删改事件，并处理相应的扩展逻辑
	 * 
	 * @param positionLevel
	 */
	void onPositionLevelUpdated(PositionLevelVo positionLevel);
	
	/**
	 * 权限模块可以监听岗位层级的增删改事件，并处理相应的扩展逻辑
	 * 
	 * @param positionLevel
	 */
	void onPositionLevelDeleted(PositionLevelVo positionLevel);
}
