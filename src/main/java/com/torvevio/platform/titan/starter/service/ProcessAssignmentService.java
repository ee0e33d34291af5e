package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.titan.starter.entity.ProcessAssignmentEntity;
import com.torvevio.platform.user.common.vo.UserVo;

import java.util.List;
import java.util.Set;

/**
 * Manages the assignments of a node. save(String, String) takes a user account and a task id for a
 * claim, while the other two save overloads take a node id, so passing two Strings selects the
 * claim variant. equals(UserVo, String) is an overload unrelated to Object.equals. valid has both
 * list and single-id forms.
 */
public interface ProcessAssignmentService {

    /**
     * 实体创建接口
     *
     * @param processNodeId            流程节点id
     * @param processAssignmentEntitys 流程待办人集合
     * @return
     */
    Set<ProcessAssignmentEntity> save(String processNodeId, Set<ProcessAssignmentEntity> processAssignmentEntitys);

    /**
     * 保存一个流程待办对象
     *
     * @param processNodeId
     * @param processAssignmentEntity
     * @return
     */
    ProcessAssignmentEntity save(String processNodeId, ProcessAssignmentEntity processAssignmentEntity);

    /**
     * 通过节点删除下面的所有待办，供重配置待办使用
     *
     * @param processNodeId
     */
    void deleteByResourceId(String processNodeId);

    /**
     * 查询某个节点的所有待办人
     *
     * @param processNodeId
     * @return
     */
    Set<ProcessAssignmentEntity> findByResourceId(String processNodeId);

    /**
     * 匹配某个分配是否满足用户
     *
     * @param user
     * @param assignmentValue
     * @return
     */
    boolean equals(UserVo user, String assignmentValue);

    /**
     * 查询指定的流程分配
     *
     * @param processAssignmentId
     * @return
     */
    ProcessAssignmentEntity findAssignment(String processAssignmentId);

    /**
     * 认领任务API的调用，生成一条启用的指定分配，用于任务认领时使用
     *
     * @param userAccount userAccount
     * @param taskId      taskId
     * @return
     */
    ProcessAssignmentEntity save(String userAccount, String taskId);

    /**
     * 判断某个分配中，是否包含 指定的用户
     *
     * @param processAssignmentIds
     * @param user
     * @return
     */
    boolean contains(List<String> processAssignmentIds, UserVo user);

    /**
     * assignments 设置为有效
     *
     * @param processAssignmentIds
     */
    void valid(List<String> processAssignmentIds);

    /**
     * 设置单个为有效
     *
     * @param processAssignmentId
     */
    void valid(String processAssignmentId);
}
