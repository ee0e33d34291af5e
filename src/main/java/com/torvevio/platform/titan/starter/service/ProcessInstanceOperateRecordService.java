package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.titan.starter.common.enums.TaskOperateBtn;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceOperateRecordEntity;
import com.torvevio.platform.user.common.vo.UserVo;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.flowable.task.api.Task;

/**
 * The varargs action parameters accept any number of action names, including none.
 * findByProcessInstanceIdAndLatestSubmitTimeAndBtns keeps only records after submitDate.
 * countByTaskIdAndUserAccountAndBtns returns a boxed Long. Records are created per task with the
 * handling user, a TaskOperateBtn and a comment.
 */
public interface ProcessInstanceOperateRecordService {

    /**
     * 创建一条流程操作日志
     *
     * @param task
     * @param processInstance
     * @param handler
     * @param taskOperateBtns
     * @param comment
     * @return
     */
    ProcessInstanceOperateRecordEntity create(Task task, ProcessInstanceEntity processInstance, UserVo handler, TaskOperateBtn taskOperateBtns, String comment);

    /**
     * 查询指定实例下，在指定时间后，执行了指定动作的操作记录
     *
     * @param processInstanceId
     * @param submitDate
     * @param processOperationActions
     * @return
     */
    List<ProcessInstanceOperateRecordEntity> findByProcessInstanceIdAndLatestSubmitTimeAndBtns(String processInstanceId, Date submitDate, String... processOperationActions);

    /**
     * 获取流程实例操作详情
     *
     * @param processInstanceId
     * @return
     */
    Set<ProcessInstanceOperateRecordEntity> findDetailsByProcessInstanceId(String processInstanceId);

    /**
     * 查询指定实例下指定节点的操作记录
     *
     * @param processInstanceId
     * @param processTemplateNodeId
     * @return
     */
    Set<ProcessInstanceOperateRecordEntity> findByProcessInstanceIdAndProcessNodeId(String processInstanceId, String processTemplateNodeId);

    /**
     * 通过任务id之前的指定操作数量
     *
     * @param taskId             taskId
     * @param processOperationActions 之前所有的操作名称
     * @return 总的数量
     */
    Long countByTaskIdAndUserAccountAndBtns(String taskId, String userAccount, String... processOperationActions);

    /**
     * 通过taskId 判断操作集合
     *
     * @param taskId             任务id
     * @param processOperationActions 操作名称
     * @return
     */
    Set<ProcessInstanceOperateRecordEntity> findByTaskIdAndBtns(String taskId, String... processOperationActions);
}
