package com.torvevio.platform.core.service;

import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.core.entity.log.LoggerFiledMappingEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 描述: LoggerFiledMappingEntityService.
 */

public interface LoggerFiledMappingEntityService {

    /**
     * 增加
     *
     * @param entity 指定的实体对象
     * @return 增加后的实体对象结果
     */
    public LoggerFiledMappingEntity create(LoggerFiledMappingEntity entity);

    /**
     * 增加
     *
     * @param entity 指定的实体对象
     * @return 增加后的实体对象结果
     */
    public LoggerFiledMappingEntity createForm(LoggerFiledMappingEntity entity);

    /**
     * update
     *
     * @param entity 需要编辑的实体
     * @return 编辑后的实体
     */
    public LoggerFiledMappingEntity update(LoggerFiledMappingEntity entity);

    /**
     * update
     *
     * @param entity 需要编辑的实体
     * @return 编辑后的实体
     */
    public LoggerFiledMappingEntity updateForm(LoggerFiledMappingEntity entity);

    /**
     * 按ID查询
     *
     * @param id ID
     * @return LoggerFiledMappingEntity
     */
    public LoggerFiledMappingEntity findById(String id);

    //查看详情
    public LoggerFiledMappingEntity findDetailsById(@ServiceMethodParam(name = "id") String id);

    /**
     * 按ID删除
     *
     * @param id ID
     */
    public void deleteById(String id);

    /**
     * 按条件查询
     *
     * @param entity   为Entity对象的查询参数条件，也即我们所说的VO对象，动态查询请求所接收到的对象信息
     * @param pageable
     * @return
     */
    public Page<LoggerFiledMappingEntity> findByConditions(LoggerFiledMappingEntity entity, Pageable pageable);

}
