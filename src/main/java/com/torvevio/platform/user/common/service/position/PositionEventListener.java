package com.torvevio.platform.user.common.service.position;

import com.torvevio.platform.user.common.vo.PositionVo;
import com.torvevio.platform.user.common.vo.UserRelationVo;
import com.torvevio.platform.user.common.vo.UserVo;

/**
 * 
 * 岗位的数据处理监听器
 */
public interface PositionEventListener {

	/**
	 * 在岗位创建的时候，对于一些其它模块相关联的内容，在岗位创建时，进行一些初始化工作
	 * 
	 * @param position
	 */
	default void onPositionCreated(PositionVo position) {
	}
	
	/**
	 * 在岗位信息变化的时候，需要在关联的某些特殊模块需要进行更新
	 * 
	 * @param position
	 */
	default void onPositionUpdated(PositionVo position) {
	}
	
	/**
	 * 在解绑定用户与岗位的之间关系时，用于处理事件
	 * 
	 * @param position
	 * @param user
	 */
	default void onUnbindUser(PositionVo position, UserVo user) {
	}

	/**
	 * 在用户扩展信息中建立用户与岗位（及其权限角色）的关联关系时，用于处理事件
	 *
	 * @param userRelation 用户关联信息（岗位编码、权限角色编码等）
	 */
	default void onPositionCreate(UserRelationVo userRelation) {
	}

	/**
	 * 在用户扩展信息中解除用户与岗位（及其权限角色）的关联关系时，用于处理事件
	 *
	 * @param userRelation 用户关联信息（岗位编码、权限角色编码等）
	 */
	default void onUnbindUser(UserRelationVo userRelation) {
	}
}
