package com.torvevio.nebula.task.local.service;

import com.torvevio.nebula.task.local.entity.DynamicTaskParamEntity;

import java.util.List;

/**
 * 动态任务参数服务
 */
public interface DynamicTaskParamService {

    /**
     * 根据dynamicTaskId查找动态任务参数
     *
     * @param dynamicTaskId 动态任务主键
     * @return 动态任务参数实例集合
     */
    public List<DynamicTaskParamEntity> findByDynamicTask(String dynamicTaskId);
}
