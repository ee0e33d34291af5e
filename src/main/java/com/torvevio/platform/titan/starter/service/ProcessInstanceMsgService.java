/*
 * Declares how instance messages are recorded and read: one create builds a message from a user,
 * an instance, text and the task action that produced it, another saves a prepared entity for the
 * caller given by a Principal, and a query lists all messages of an instance.
 */
package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.titan.starter.common.enums.TaskOperateBtn;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceMsgEntity;
import com.torvevio.platform.user.common.vo.UserVo;

import java.security.Principal;
import java.util.List;

/**
 * The two create overloads differ in how the author arrives, as a UserVo or as a Principal, and
 * only the first links the message to a TaskOperateBtn action.
 */
public interface ProcessInstanceMsgService {

    /**
     * 在指定用户上添加一个实例留言
     *
     * @param user
     * @param processInstance
     * @param msg
     * @return
     */
    ProcessInstanceMsgEntity create(UserVo user, ProcessInstanceEntity processInstance, String msg, TaskOperateBtn action);

    /**
     * 保存一条流程留言
     *
     * @param processInstanceMsgEntity
     * @return
     */
    ProcessInstanceMsgEntity create(ProcessInstanceMsgEntity processInstanceMsgEntity, Principal principal);

    /**
     * 查询指定流程下的所有留言
     *
     * @param processInstanceId
     * @return
     */
    List<ProcessInstanceMsgEntity> findByProcessInstanceId(String processInstanceId);

}
