package com.torvevio.platform.rbac2.server.starter.repository.internal;

import com.torvevio.platform.rbac2.server.starter.dto.RoleConditionDto;
import com.torvevio.platform.rbac2.server.starter.entity.RoleEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * 角色的自定义查询接口
 * </p>
 */
@Repository
public interface RoleRepositoryCustom {
	
	/**
	 * 根据上传过来的conditionDto和分页信息来进行分页查询动作
	 * 
	 * @param conditionDto
	 *            要进行查询的条件对象
	 * @param pageable
	 *            要进行查询的分页信息
	 * @return 查询出来的分页对象
	 */
	Page<RoleEntity> findByConditions(RoleConditionDto conditionDto, Pageable pageable);
	
}
