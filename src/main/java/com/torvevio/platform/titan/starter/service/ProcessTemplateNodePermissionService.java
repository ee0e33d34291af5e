package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodePermissionEntity;

import java.security.Principal;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Manages node permission settings. create and update take the Principal of the acting user.
 * findByConditions takes the filter before the Pageable. loadUser fills the users, organizations,
 * positions and roles of one permission configuration.
 */
public interface ProcessTemplateNodePermissionService {

    /**
     * 保存一个流程模板权限
     *
     * @param processTemplateNodePermission
     * @return
     */
    ProcessTemplateNodePermissionEntity create(ProcessTemplateNodePermissionEntity processTemplateNodePermission, Principal principal);

    /**
     * 更新一个流程模板权限
     *
     * @param processTemplateNodePermission
     * @return
     */
    ProcessTemplateNodePermissionEntity update(ProcessTemplateNodePermissionEntity processTemplateNodePermission, Principal principal);

    /**
     * 发起流程权限配置分页查询
     *
     * @param processTemplateNodePermission 条件
     * @param page                          分页
     * @return 数据
     */
    Page<ProcessTemplateNodePermissionEntity> findByConditions(ProcessTemplateNodePermissionEntity processTemplateNodePermission, Pageable page);

    /**
     * 查询流程模板权限详情
     *
     * @param id id
     * @return 发起流程权限详情
     */
    ProcessTemplateNodePermissionEntity findDetailById(String id);

    /**
     * 执行一次后置进程，加载流程的用户，组织，职位，角色信息
     *
     * @param processTemplateNodePermission 流程权限配置
     */
    void loadUser(ProcessTemplateNodePermissionEntity processTemplateNodePermission);
}
