package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplatePermissionEntity;

import java.util.Set;

/**
 * <p>流程模板权限相关的service接口</p>
 *
 */
public interface ProcessTemplatePermissionService {

    /**
     * 对流程模板的权限信息进行保存
     *
     * @param processTemplate 流程模板对象信息
     * @param permissions      页面传递过来的权限信息
     */
    void create(ProcessTemplateEntity processTemplate, Set<ProcessTemplatePermissionEntity> permissions);

    /**
     * 对流程模板的权限信息进行更新
     *
     * @param processTemplate 流程模板对象信息
     * @param permissions      页面传递的权限信息列表
     */
    void update(ProcessTemplateEntity processTemplate, Set<ProcessTemplatePermissionEntity> permissions);

    /**
     * 根据流程模板ID查找权限信息
     *
     * @param id 流程模板ID
     * @return 返回流程模板中的权限信息
     */
    Set<ProcessTemplatePermissionEntity> findByProcessTemplateId(String id);
}
