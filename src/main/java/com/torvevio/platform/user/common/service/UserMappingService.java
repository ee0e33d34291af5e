package com.torvevio.platform.user.common.service;

import com.torvevio.platform.user.common.vo.UserMappingVo;

/**
 * 
 * 用户、密码规则、口令规则服务接口
 */
public interface UserMappingService {

	/**
	 * 初始化
	 * 
	 * @return
	 */
	UserMappingVo init();
	
	/**
	 * 更新
	 * 
	 * @param userMappingVo
	 * @return
	 */
	UserMappingVo update(UserMappingVo userMappingVo);
	
	/**
	 * 查找单个数据
	 * 
	 * @return
	 */
	UserMappingVo findOne();
}
