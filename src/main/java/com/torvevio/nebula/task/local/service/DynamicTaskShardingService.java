package com.torvevio.nebula.task.local.service;

import com.torvevio.nebula.task.dto.DynamicTaskShardingDto;
import com.torvevio.nebula.task.vo.DynamicTaskShardingVo;

/**
 * 动态任务分片服务
 */
public interface DynamicTaskShardingService {
    //**********************分片任务数据获取***********************//

    /**
     * 动态获取应用分片code
     *
     * @return 应用分片code
     */
    public String getShardingCode();

    //**********************分片表与分片任务方法***********************//

    /**
     * 节点列表刷新方法
     *
     * @param type    分片类型
     * @param timeout 超时时间
     */
    public void refreshSharding(String type, Integer timeout);

    /**
     * 删除分片和分片任务
     *
     * @param shardingCode 分片code
     */
    public void deleteSharding(String shardingCode);

    /**
     * 添加分片任务
     *
     * @param shardingCode    分片code
     * @param appCode         应用程序代码
     * @param applicationName 应用程序名
     */
    public void addShardingTask(String shardingCode, String appCode, String applicationName);

    /**
     * 删除分片任务
     *
     * @param shardingCode    分片code
     * @param appCode         应用程序代码
     * @param applicationName 应用程序名
     */
    public void deleteShardingTask(String shardingCode, String appCode, String applicationName);

    /**
     * 判断是否存在分片任务
     *
     * @param shardingCode    分片code
     * @param appCode         应用程序代码
     * @param applicationName 应用程序名
     * @return 判断是否存在分片任务
     */
    public Boolean existShardingTask(String shardingCode, String appCode, String applicationName);

    /**
     * 执行分片节点分片任务列表
     *
     * @param dynamicTaskShardingDto 分片任务信息
     * @return 分片任务执行结果
     */
    public DynamicTaskShardingVo executeShardingTask(DynamicTaskShardingDto dynamicTaskShardingDto);

}
