package com.torvevio.platform.user.common.service;

import com.torvevio.platform.user.common.vo.UserExtentFieldVo;

import java.util.List;

/**
 * 
 * 用户扩展字段服务接口
 */
public interface UserExtentFieldService {
	
	/**
	 * 手动添加或更新用户扩展字段
	 * 
	 * @param userExtentFieldVos
	 * @return
	 */
	List<UserExtentFieldVo> save(List<UserExtentFieldVo> userExtentFieldVos);
	
	/**
	 * 查找所有用户扩展字段信息
	 * 
	 * @return
	 */
	List<UserExtentFieldVo> findAll();

}
