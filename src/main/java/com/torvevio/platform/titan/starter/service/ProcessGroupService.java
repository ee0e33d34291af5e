package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.titan.starter.entity.ProcessGroupEntity;

import java.util.List;

/**
 * Provides CRUD for process groups. findAll takes no paging and returns every group as a List.
 */
public interface ProcessGroupService {

    /**
     * 创建 分组
     *
     * @param processGroupEntity
     * @return
     */
    ProcessGroupEntity create(ProcessGroupEntity processGroupEntity);

    /**
     * 更新分组
     *
     * @param processGroupEntity
     * @return
     */
    ProcessGroupEntity update(ProcessGroupEntity processGroupEntity);

    /**
     * 删除分组
     *
     * @param id
     */
    void deleteById(String id);

    /**
     * 查找全部的流程分组
     *
     * @return
     */
    List<ProcessGroupEntity> findAll();

    /**
     * 查看详情
     *
     * @param id
     * @return
     */
    ProcessGroupEntity findById(String id);
}
