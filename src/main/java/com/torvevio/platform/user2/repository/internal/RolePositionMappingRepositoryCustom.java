package com.torvevio.platform.user2.repository.internal;

import com.torvevio.platform.user2.entity.RolePositionMappingEntity;
import com.torvevio.platform.user2.sdk.dto.RolePositionMappingConditionDto;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/** 
 * 角色职位关联 Jpa 持久化 Repository 声明
 *
 */
public interface RolePositionMappingRepositoryCustom {

	/**
	 * 根据条件分页查询当前租户下的岗位和职位角色
	 * @param conditions
	 * @return
	 */
	Page<RolePositionMappingEntity> findByConditions(Pageable pager,RolePositionMappingConditionDto conditions);
}
