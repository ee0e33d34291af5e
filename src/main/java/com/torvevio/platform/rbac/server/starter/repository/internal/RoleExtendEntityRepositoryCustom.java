/*
 * Declares a paged search for role extension entities, filtered by a map of condition values and
 * paged by the given Pageable, registered as a named repository bean.
 */
package com.torvevio.platform.rbac.server.starter.repository.internal;

import com.torvevio.platform.rbac.server.starter.entity.RoleExtendEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository(value="RoleExtendEntityRepositoryCustomd")

public interface RoleExtendEntityRepositoryCustom {
    /**
     * 分页查询角色扩展信息
     */
    Page<RoleExtendEntity> queryPage(Map<String, Object> conditions, Pageable pageable);
}
