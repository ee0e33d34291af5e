/*
 * Declares a paged search for node form permission entities, filtered by a condition entity.
 */
package com.torvevio.platform.titan.starter.repository.internal;

import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodePermissionEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * The bean is registered under an explicit name equal to the interface's simple name.
 */
@Repository("ProcessTemplateNodePermissionRepositoryCustom")
public interface ProcessTemplateNodePermissionRepositoryCustom {
    /**
     * 根据条件查询节点表单权限
     * @param processTemplateNodePermission
     * @param pageable
     * @return
     */
    Page<ProcessTemplateNodePermissionEntity> findByConditions(ProcessTemplateNodePermissionEntity processTemplateNodePermission, Pageable pageable);
}
