/*
 * Declares attachment handling for process instances: batch creation of attachments under an
 * instance id, deletion of one attachment by its id, and listing of all attachments of an
 * instance.
 */
package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.titan.starter.entity.ProcessInstanceAttachmentEntity;

import java.security.Principal;
import java.util.Set;

/**
 * Only create receives a Principal, so the current user is available when attachments are added
 * but not when they are deleted.
 */
public interface ProcessInstanceAttachmentService {

    /**
     * 创建流程实例附件
     *
     * @param processInstanceId
     * @param processInstanceAttachmentEntityCollection
     * @return
     */
    Set<ProcessInstanceAttachmentEntity> create(String processInstanceId, Set<ProcessInstanceAttachmentEntity> processInstanceAttachmentEntityCollection, Principal principal);

    /**
     * 通过id进行流程实例附件删除
     *
     * @param instanceAttachmentId
     */
    void deleteById(String instanceAttachmentId);

    /**
     * 通过流程实例id查询流程实例的所有的附件列表
     *
     * @param processInstanceId
     * @return
     */
    Set<ProcessInstanceAttachmentEntity> findDetailsByProcessInstanceId(String processInstanceId);

}
