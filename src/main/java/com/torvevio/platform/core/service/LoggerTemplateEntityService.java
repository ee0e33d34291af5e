package com.torvevio.platform.core.service;

import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.core.entity.log.LoggerTemplateEntity;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 类LoggerTemplateEntityService的功能描述: .
 */

public interface LoggerTemplateEntityService {


    /**
     * 保存
     *
     * @param entity 参数
     * @return
     */
    public LoggerTemplateEntity create(LoggerTemplateEntity entity);

    /**
     * 保存
     *
     * @param entity 参数
     * @return
     */
    public LoggerTemplateEntity createForm(LoggerTemplateEntity entity);

    /**
     * 编辑
     *
     * @param entity 编辑
     * @return
     */
    public LoggerTemplateEntity update(LoggerTemplateEntity entity);

    /**
     * 编辑
     *
     * @param entity 编辑
     * @return
     */
    public LoggerTemplateEntity updateForm(LoggerTemplateEntity entity);

    /**
     * 删除
     * @param id
     */
    public void deleteById(String id);

    /**
     * 缓存
     */
    public void cache();

    /**
     * 缓存
     * @param entity
     */
    public void cache(LoggerTemplateEntity entity);

    /**
     * 按ID查询详情
     *
     * @param id ID
     * @return LoggerTemplateEntity
     */
    public LoggerTemplateEntity findDetailsById(@ServiceMethodParam(name = "id") String id);

    /**
     * 按code查询
     *
     * @param code code
     * @return 返回code
     */
    public LoggerTemplateEntity findByCode(@ServiceMethodParam(name = "code") String code);

    /**
     * 按methodName查询
     *
     * @param methodName methodName
     * @return LoggerTemplateEntity
     */
    public LoggerTemplateEntity findByMethodName(@ServiceMethodParam(name = "methodName") String methodName);

    /**
     * 条件查询
     *
     * @param entity   为Entity对象的查询参数条件，也即我们所说的VO对象，动态查询请求所接收到的对象信息
     * @param pageable
     * @return
     */
    public Page<LoggerTemplateEntity> findByConditions(LoggerTemplateEntity entity, Pageable pageable);

    /**
     * 查询所有的模块
     *
     * @return
     */
    public List<String> findAllModule();

    /**
     * 根据id停用
     * @param id
     */
    public void disableById(String id);
    /**
     * 根据id启用
     * @param id
     */
    public void enableById(String id);
}
