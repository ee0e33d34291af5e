package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.titan.starter.entity.ProcessAssignmentEntity;
import com.torvevio.platform.titan.starter.entity.ProcessCarbonCopyEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceOperateRecordEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeEntity;
import com.torvevio.platform.titan.starter.service.invoke.model.ProcessInputParamsModel;
import com.torvevio.platform.titan.starter.vo.TaskVo;

import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.flowable.task.api.Task;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ProcessTaskService {

    /**
     * 执行流程调用
     *
     * @param params 参数
     * @return 执行结果
     */
    Object handleTaskByInvoke(ProcessInputParamsModel params);

    /**
     * 节点中心，提交表单
     *
     * @param taskId        taskId
     * @param principal     principal
     * @param formDataModel formDataModel
     */
    void handleSubmitForm(String taskId, Principal principal, Map<String, Object> formDataModel);

    /**
     * 节点中心，审批通过
     *
     * @param taskId        taskId
     * @param principal     principal
     * @param taskRemark    taskRemark
     * @param formDataModel formDataModel
     * @return 流程实例
     */
    ProcessInstanceEntity handleComplete(String taskId, Principal principal, String taskRemark, Map<String, Object> formDataModel);

    /**
     * 批量审批
     *
     * @param taskIds    taskIds
     * @param taskRemark taskRemark
     */
    void batchComplete(String[] taskIds, String taskRemark);

    /**
     * 审批驳回
     *
     * @param taskId        taskId
     * @param principal     principal
     * @param taskRemark    taskRemark
     * @param formDataModel formDataModel
     */
    void handleReject(String taskId, Principal principal, String taskRemark, Map<String, Object> formDataModel);

    /**
     * 批量驳回
     *
     * @param taskIds    taskIds
     * @param taskRemark taskRemark
     */
    void batchReject(String[] taskIds, String taskRemark);

    /**
     * 审批转办
     *
     * @param taskId          taskId
     * @param targetUserCode  targetUserCode
     * @param principal       principal
     * @param operateTaskRemark operateTaskRemark
     */
    void handleTransferAssignee(String taskId, String targetUserCode, Principal principal, String operateTaskRemark);

    /**
     * 审批回退
     *
     * @param taskId          taskId
     * @param targetTaskKey   targetTaskKey
     * @param principal       principal
     * @param operateTaskRemark operateTaskRemark
     * @param formDataModel   formDataModel
     */
    void handleBackTask(String taskId, String targetTaskKey, Principal principal, String operateTaskRemark, Map<String, Object> formDataModel);

    /**
     * 审批 抄送
     *
     * @param taskId          taskId
     * @param carbonCopyUsers carbonCopyUsers
     * @param principal       principal
     */
    List<ProcessCarbonCopyEntity> handleCarbonCopy(String taskId, List<String> carbonCopyUsers, Principal principal);

    /**
     * 查询指定流程实例正在等待审批的节点，用户流转记录
     *
     * @param instance 流程实例
     * @return 流程节点集合
     */
    Set<ProcessTemplateNodeEntity> findCurrentNodes(ProcessInstanceEntity instance);

    /**
     * 查询流程实例正在等待审批的节点，所有待处理指派人
     *
     * @param instance 流程实例
     * @return 流程指派集合
     */
    Set<ProcessAssignmentEntity> findCurrentAssignments(ProcessInstanceEntity instance);

    /**
     * 查询我的待办
     *
     * @param task
     * @param principal
     * @param page
     * @return
     */
    Page<TaskVo> findMyTasksByConditions(TaskVo task, Principal principal, Pageable page);

    /**
     * 终止流程
     *
     * @param processInstanceId processInstanceId
     * @param principal         principal
     * @param stopComment       stopComment
     */
    void handleStop(String processInstanceId, Principal principal, String stopComment);

    /**
     * 查看指定流程实例下的，正在进行的流程
     *
     * @param processInstanceId processInstanceId
     * @return 当前流程申请走到的任务id
     */
    List<Task> findCurrentTasks(String processInstanceId);

    /**
     * 废弃流程
     *
     * @param processInstanceId processInstanceId
     * @param principal         principal
     * @param taskRemark        taskRemark
     */
    void handleCancel(String processInstanceId, Principal principal, String taskRemark, Map<String, Object> formDataModel);

    /**
     * 取回任务
     *
     * @param taskId          taskId
     * @param processInstanceId processInstanceId
     * @param principal       principal
     */
    void handleRetrieve(String taskId, String processInstanceId, Principal principal);

    /**
     * 加签
     *
     * @param processMultiInstanceEntityUserList 待加签的人列表
     * @param taskId                             taskId
     * @param principal                          principal
     * @param operateTaskRemark                  operateTaskRemark
     */
    void handleAddMulti(String taskId, List<String> processMultiInstanceEntityUserList, Principal principal, String operateTaskRemark);

    /**
     * 减签
     *
     * @param taskId                             taskId
     * @param processMultiInstanceEntityUserList 待减签的人列表
     * @param principal                          principal
     * @param operateTaskRemark                  operateTaskRemark
     */
    void handleSubMulti(String taskId, List<String> processMultiInstanceEntityUserList, Principal principal, String operateTaskRemark);

    /**
     * 流程处理任务
     *
     * @param processInputParams          处理参数
     * @return 返回处理结果
     */
    Object handleTask(ProcessInputParamsModel processInputParams) throws InvokeProxyException;

    /**
     * 查询当前可回退的任务节点
     *
     * @param taskId taskId
     * @return 可回退的任务节点
     */
    List<ProcessTemplateNodeEntity> findBackableNodes(String taskId);

    /**
     * 查询已处理的待办，在指定实例下，取当前用户已处理的所有待办记录
     *
     * @param page                分页参数
     * @param operateRecordEntity recordVo
     * @param principal           当前登录用户信息
     */
    Page<ProcessInstanceOperateRecordEntity> findDoneByConditions(Pageable page, ProcessInstanceOperateRecordEntity operateRecordEntity, Principal principal);

    /**
     * 根据流程实例id及taskKey查询其任务内容
     *
     * @param processInstanceId 流程实例id
     * @param nodeCode          taskKey
     * @return 任务内容
     */
    TaskVo findTaskInfoByInstanceIdAndTaskKey(String processInstanceId, String nodeCode);

    /**
     * 根据taskId查询其任务内容
     *
     * @param taskId taskId
     * @return 任务内容
     */
    TaskVo findTaskInfoByTaskId(String taskId);

    /**
     * 根据taskId及currentUser，查询任务的可减签人员
     *
     * @param taskId      taskId
     * @param principal principal
     * @return 分配策略
     */
    List<ProcessAssignmentEntity> findCanSubMultiAssignments(String taskId, Principal principal);

    /**
     * 查询任务的多实例人员
     *
     * @param taskId taskId
     * @return 策略
     */
    List<ProcessAssignmentEntity> findTaskMultiAssignments(String taskId);

    /**
     * 直接更新任务处理人
     *
     * @param taskId          taskId
     * @param targetUserCode targetUserCode
     */
    void changeTaskAssignee(String taskId, String targetUserCode);
}
