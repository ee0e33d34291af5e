package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.titan.starter.entity.ProcessListenerEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Manages global or custom Flowable listeners. findByConditions takes the filter first and the
 * Pageable second, the reverse of the template repository. handleState disables or loads a
 * listener through an Integer state.
 */
public interface ProcessListenerService {

    /**
     * 分页查询全局的，或自定义的 Flowable监听器
     *
     * @param processListener 查询条件
     * @param page           分页条件
     * @return
     */
    Page<ProcessListenerEntity> findByConditions(ProcessListenerEntity processListener, Pageable page);

    /**
     * 创建Flowable监听
     *
     * @param processListenerEntity processListenerEntity
     * @return processListenerEntity
     */
    ProcessListenerEntity create(ProcessListenerEntity processListenerEntity);

    /**
     * 更新Flowable监听
     *
     * @param processListenerEntity processListenerEntity
     * @return processListenerEntity
     */
    ProcessListenerEntity update(ProcessListenerEntity processListenerEntity);

    /**
     * 禁用、加载
     *
     * @param id    id
     * @param state state
     */
    void handleState(String id, Integer state);

    /**
     * 查询详情
     *
     * @param id
     * @return
     */
    ProcessListenerEntity findById(String id);
}
