package com.torvevio.platform.core.service;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.core.entity.log.LoggerInfoEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 类LoggerInfoEntityService的功能描述: .
 */

public interface LoggerInfoEntityService {

    /**
     * 增加
     *
     * @param entity 参数
     * @return
     */
    public LoggerInfoEntity create(LoggerInfoEntity entity);

    /**
     * 增加
     *
     * @param entity 参数
     * @return
     */
    public LoggerInfoEntity createForm(LoggerInfoEntity entity);

    /**
     * 编辑
     *
     * @param entity 参数
     * @return
     */
    public LoggerInfoEntity update(LoggerInfoEntity entity);

    /**
     * 编辑
     *
     * @param entity 参数
     * @return
     */
    public LoggerInfoEntity updateForm(LoggerInfoEntity entity);

    /**
     * 详情
     *
     * @param id 参数
     * @return
     */
    public LoggerInfoEntity findDetailsById(@ServiceMethodParam(name = "id") String id);

    /**
     * 根据id查询文件详情
     * @param id
     * @return
     */
    JSONArray findFileDetailsById(@ServiceMethodParam(name = "id") String id);

    /**
     * 详情
     *
     * @param id 参数
     * @return
     */
    public LoggerInfoEntity findById(String id);

    /**
     * 分页
     *
     * @param opid     参数
     * @param module   参数
     * @param type     参数
     * @param pageable 参数
     * @return
     */
    public Page<LoggerInfoEntity> findByOpidAndModule(String opid, String module, String type, Pageable pageable);

    /**
     * 删除
     *
     * @param id
     */
    public void deleteById(String id);
}
