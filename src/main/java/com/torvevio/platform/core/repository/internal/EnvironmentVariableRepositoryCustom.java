package com.torvevio.platform.core.repository.internal;

import com.torvevio.platform.core.entity.EnvironmentVariableEntity;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/***
 * 环境变量 数据层
 * 
 */
@Repository("EnvironmentVariableRepositoryCustom")
public interface EnvironmentVariableRepositoryCustom {

	/**
	 * @param pageable 分页信息
	 * @param filters  过滤条件
	 * @return Page<EnvironmentVariableEntity> 分页信息
	 */
	public Page<EnvironmentVariableEntity> queryPage(Pageable pageable, Map<String, Object> filters);

	/**
	 * 根据过滤条件，查询所有环境变量对象
	 * 
	 * @param filters 过滤条件
	 * @return 查询结果集合
	 */
	public List<EnvironmentVariableEntity> findAllByConditions(Map<String, Object> filters);
}
