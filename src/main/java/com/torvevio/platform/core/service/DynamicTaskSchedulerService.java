package com.torvevio.platform.core.service;

import com.torvevio.platform.core.entity.DynamicTaskSchedulerEntity;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;

import java.security.Principal;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 业务方法
 *
 */
public interface DynamicTaskSchedulerService {

    /**
     * 加载
     */
    public void loading();

    /**
     * 卸载
     */
    public void unloading();

    /**
     * 创建
     *
     * @param dynamicTaskSchedulerData    数据
     * @param expressionCron expressionCron的JSON结构
     * @param principal      principal的JSON结构
     * @return DynamicTaskScheduler实体
     */
    public DynamicTaskSchedulerEntity create(DynamicTaskSchedulerEntity dynamicTaskSchedulerData, String expressionCron, Principal principal);

    /**
     * 编辑
     *
     * @param dynamicTaskSchedulerData    数据
     * @param expressionCron expressionCron
     * @param principal      principal的JSON结构
     * @return DynamicTaskScheduler实体
     */
    public DynamicTaskSchedulerEntity update(DynamicTaskSchedulerEntity dynamicTaskSchedulerData, String expressionCron, Principal principal);

    /**
     * 本地刷新挂载节点
     *
     * @param taskCodes 挂载节点
     */
    public void updateInvalidByTaskCode(String[] taskCodes);

    /**
     * 刷新挂载节点
     */
    public void updateExsitReflexTasks(List<DynamicTaskSchedulerEntity> exsitTaskSchedules);

    /**
     * 中断挂载节点
     *
     * @param taskCode 挂载节点
     */
    public void interrupt(String taskCode);

    /**
     * 开始挂载节点
     *
     * @param taskCode 挂载节点
     */
    public void start(String taskCode);

    /**
     * 查询 列表
     *
     * @return set列表
     */
    public Set<DynamicTaskSchedulerEntity> findAll();

    /**
     * 按code查询
     *
     * @param taskCode 挂载节点
     * @return 根据编码查询
     */
    public DynamicTaskSchedulerEntity findByTaskCode(String taskCode);

    /**
     * 批量查询
     *
     * @param type           参数
     * @param triggerType    type
     * @param taskCode       参数
     * @param state          参数
     * @param taskName       params
     * @param showPluginTask 参数
     * @param pageable       参数
     * @return 返回page
     */
    Page<DynamicTaskSchedulerEntity> findByConditions(Pageable pageable, Integer type, String taskCode, Integer state, Integer triggerType, String taskName, Integer showPluginTask);

    /**
     * 手动触发
     *
     * @param taskSchedulerData tasksScheduler的JSON结构
     * @throws InvokeProxyException 异常
     */
    public void invoke(DynamicTaskSchedulerEntity taskSchedulerData) throws InvokeProxyException;

    /**
     * 根据taskCode删除
     *
     * @param taskCode 主键
     */
    public void deleteByTaskcode(String taskCode);
}
