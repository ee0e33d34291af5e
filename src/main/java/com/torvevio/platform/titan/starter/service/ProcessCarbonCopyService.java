/*
 * Declares the carbon-copy operations of the workflow: creating and sending copies of a task's
 * instance from a sender to a list of user ids, paging through the current user's copies filtered
 * by an example entity, and a read callback that marks a copy as read.
 */
package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.titan.starter.entity.ProcessCarbonCopyEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceEntity;
import com.torvevio.platform.user.common.vo.UserVo;

import java.security.Principal;
import java.util.List;

import org.flowable.task.api.Task;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * create takes an already resolved UserVo as sender, while the query and read methods identify the
 * current user from a Principal.
 */
public interface ProcessCarbonCopyService {

    /**
     * 创建、发送抄送
     *
     * @param instance
     * @param carbonCopyUserIds
     * @return
     */
    List<ProcessCarbonCopyEntity> create(Task task, ProcessInstanceEntity instance, UserVo sender, List<String> carbonCopyUserIds);

    /**
     * 查询我的抄送
     *
     * @param pageable
     * @return
     */
    Page<ProcessCarbonCopyEntity> findMyByConditions(Pageable pageable, Principal principal, ProcessCarbonCopyEntity processCarbonCopyEntity);

    /**
     * 抄送已读回调
     *
     * @param instanceId 之前发送抄送配置的id(每个节点发送抄送配置，就会生成对应的记录id)
     */
    void read(String instanceId, Principal principal);
}
