package com.torvevio.nebula.task.local.service.internal.task;

/**
 * 动态任务的数据库操作内部类
 */
public enum DynamicTaskOperation {

    /**
     * 忽略前缀的创建操作
     */
    createIgnorePrefix,
    /**
     * 忽略前缀的参数保存方法
     */
    createIgnorePrefixForParams,
    /**
     * 忽略前缀的任务类型查询方法
     */
    createIgnorePrefixForTaskType,
    /**
     * 忽略前缀的保存方法
     */
    saveIgnorePrefix,
    /**
     * 忽略前缀的更新方法
     */
    updateIgnorePrefix,
    /**
     * 忽略前缀的<strong style='color:red'>目标参数</strong>更新方法
     */
    updateIgnorePrefixForParams,
    /**
     * 失效定时任务的方法
     */
    invalid,
    /**
     * 生效定时任务的方法
     */
    effective,
    /**
     * 根据任务代码删除任务的方法
     */
    deleteByTaskcodes,
    /**
     * 根据条件查询任务的方面
     */
    findByConditions,
    /**
     * 根据任务代码、应用名、所属客户查询任务的方法
     */
    findByTaskCodeAndApplicationNameAndAppCode;

}
