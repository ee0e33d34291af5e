package com.torvevio.platform.rbac.server.starter.repository.internal;

import com.torvevio.platform.rbac.server.starter.entity.RoleEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 角色复杂查询处理接口
 */
@Repository(value="RoleRepositoryCustom")

public interface RoleRepositoryCustom {

    /**
     * 分页查询角色信息
     * @param conditions 查询变量
     * @param pageable 分页信息
     * @return 角色信息
     */
    Page<RoleEntity> findByConditions(Map<String, Object> conditions, Pageable pageable);

}
