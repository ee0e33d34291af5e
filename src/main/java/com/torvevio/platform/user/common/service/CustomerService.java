package com.torvevio.platform.user.common.service;

import com.torvevio.platform.user.common.vo.CustomerVo;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 客户信息查询服务（由业务系统实现，用户模块只提供接口）
 */
public interface CustomerService {

	/**
	 * 根据条件查询所有客户
	 * 
	 * @param conditions 查询条件
	 * @return 客户信息
	 */
	List<CustomerVo> finAllByConditions(Map<String, Object> conditions);

	/**
	 * 根据条件分页查询客户
	 * 
	 * @param conditions 查询条件
	 * @param pageable 分页信息
	 * @return 客户信息
	 */
	Page<CustomerVo> findByConditions(Map<String, Object> conditions, Pageable pageable);
}
