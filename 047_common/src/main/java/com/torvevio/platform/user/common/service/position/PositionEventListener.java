package com.torvevio.platform.user.common.service.position;

import com.torvevio.platform.user.common.vo.PositionVo;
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
	void onPositionCreated(PositionVo position);
	
	/**
	 * 在岗位信息变化的时候，需要在关联的某些特殊模块需要进行更新
	 * 
	 * @param position
	 */
	void onPositionUpdated(PositionVo position);
	
	/**
	 * 在解绑定用户与岗位的之间关系时，用于处理事件
	 * 
	 * @param position
	 * @param user
	 */
	void onUnbindUser(PositionVo position, UserVo user);
}
