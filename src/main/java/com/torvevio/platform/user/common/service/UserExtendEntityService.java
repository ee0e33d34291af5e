package com.torvevio.platform.user.common.service;

import com.torvevio.platform.user.common.vo.UserExtendDetailVo;
import com.torvevio.platform.user.common.vo.UserExtendVo;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
* 用户扩展表 Service
*/
public interface UserExtendEntityService {

	/**
	 * 分页条件查询用户扩展表
	 * @param condition 分页查询条件
	 * @param pageable 分页条件
	 * @return 分页结果
	 */
	public Page<UserExtendDetailVo> findByConditions(UserExtendDetailVo condition, Pageable pageable);
	
	/**
	 * 新增一条用户扩展表数据
	 * @param vo 用户扩展表VO
	 * @return UserExtendVo 用户扩展表VO
	 */
	public UserExtendVo create(UserExtendVo vo);
	/**
	 * 更新一条用户扩展表数据
	 * @param vo 用户扩展表VO
	 * @return UserExtendVo 用户扩展表VO
	 */
	public UserExtendVo update(UserExtendVo vo);
	/**
	 * 根据ID查询用户扩展表详情
	 * @param id 用户扩展表ID
	 * @return UserExtendVo 用户扩展表VO
	 */
	public UserExtendVo findDetailsById(String id);
	
	/**
	 * 根据ID查询用户扩展表
	 * @param id 用户扩展表ID
	 * @return UserExtendVo 用户扩展表VO
	 */
	public UserExtendVo findById(String id);
	
	/**
	 * 根据登录账号查询用户扩展表详情
	 * @param account 登录账号
	 * @return UserExtendVo 用户扩展表VO
	 */
	public UserExtendVo findDetailsByAccount(String account);
	
	/**
	 * 根据ID批量修改用户为删除状态
	 * @param ids 
	 */
	public void updateIsDeleteById(String[] ids);
	
	/**
	 * 批量解锁
	 * @param ids
	 */
	void enable(String[] ids);
	
	/**
	 * 批量锁定
	 * @param ids
	 */
	void disable(String[] ids);
	
	
}
