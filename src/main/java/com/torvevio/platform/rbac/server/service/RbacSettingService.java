package com.torvevio.platform.rbac.server.service;

import com.torvevio.platform.rbac.server.vo.RbacSettingVo;

/**
 * RBAC 设置项服务接口
 *
 */
public interface RbacSettingService {
	/**
	 * 初始化RBAC设置项
	 */
	RbacSettingVo init();
	
	/**
	 * 更新RBAC设置项
	 * 
	 * @param rbacSetting
	 */
	RbacSettingVo update(RbacSettingVo rbacSetting);

	/**
	 * 获取RBAC设置项
	 */
	RbacSettingVo findRbacSetting();
}
