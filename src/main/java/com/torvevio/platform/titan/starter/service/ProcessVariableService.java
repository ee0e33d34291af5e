package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.titan.starter.entity.ProcessVariableEntity;

import java.util.Map;
import java.util.Set;

/**
 * <p>流程变量对象存储相关的Service接口</p>
 *
 */
public interface ProcessVariableService {

    /**
     * 根据实体类信息存储到数据库中
     *
     * @param targetId         需要关联的对象ID
     * @param processValueData 需要保存到审批流程中的变量值
     * @return 返回实体处理过后的请求实体列表
     */
    Set<ProcessVariableEntity> save(String targetId, Set<ProcessVariableEntity> processValueData);

    /**
     * 根据来源ID删除数据
     *
     * @param targetId 需要关联的对象ID
     */
    void deleteBySourceId(String targetId);

    /**
     * 根据来源ID查询数据信息
     *
     * @param targetId 来源ID信息
     * @return 查询到的实体列表数据
     */
    Set<ProcessVariableEntity> findBySourceId(String targetId);

    /**
     * 根据流程实例，查询流程中所有的参数信息
     */
    Map<String, Object> getVariablesByTargetId(String targetId);
}
