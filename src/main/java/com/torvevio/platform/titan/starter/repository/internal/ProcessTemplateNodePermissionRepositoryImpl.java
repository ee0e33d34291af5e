/*
 * Paged search of node operate permissions, always limited to the current application's
 * projectName from PlatformContext. Optional operate code and name filters are added to both the
 * select and the count query, which share one parameter map.
 */
package com.torvevio.platform.titan.starter.repository.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.repository.PageRepositoryImpl;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodePermissionEntity;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 节点操作权限的分页条件查询
 *
 */
@Repository("ProcessTemplateNodePermissionRepositoryImpl")
public class ProcessTemplateNodePermissionRepositoryImpl implements ProcessTemplateNodePermissionRepositoryCustom, PageRepositoryImpl {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Supplies the application name that scopes every search to one project.
     */
    @Autowired
    private PlatformContext platformContext;

    @Override
    public Page<ProcessTemplateNodePermissionEntity> findByConditions(ProcessTemplateNodePermissionEntity permission, Pageable pageable) {
        // Both queries begin with the project filter, so the optional conditions can simply append
        // " and ...".
        StringBuilder hql = new StringBuilder("select p from ProcessTemplateNodePermissionEntity p where p.projectName = :projectName ");
        StringBuilder countHql = new StringBuilder("select count(*) from ProcessTemplateNodePermissionEntity p where p.projectName = :projectName ");
        StringBuilder condition = new StringBuilder();
        Map<String, Object> parameter = new HashMap<>(4);
        // This is bound even when the sample is null, so a null permission still returns only the
        // current project's rows.
        parameter.put("projectName", this.platformContext.getAppName());
        if (permission != null) {
            // Operate code must match exactly, while operate name is a substring match. A blank
            // value adds no filter.
            if (StringUtils.isNotBlank(permission.getOperateCode())) {
                condition.append(" and p.operateCode = :operateCode ");
                parameter.put("operateCode", permission.getOperateCode());
            }
            if (StringUtils.isNotBlank(permission.getOperateName())) {
                condition.append(" and p.operateName like CONCAT('%',:operateName,'%') ");
                parameter.put("operateName", permission.getOperateName());
            }
        }
        // Results come newest first, and the same condition on both queries keeps the total in
        // step with the page.
        hql.append(condition).append(" order by p.createTime desc");
        countHql.append(condition);
        return this.queryByConditions(this.entityManager, hql.toString(), countHql.toString(), parameter, pageable, false, null);
    }
}
