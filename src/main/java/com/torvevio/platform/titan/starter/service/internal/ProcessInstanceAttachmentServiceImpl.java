/*
 * Keeps attachment metadata for a process instance. create checks each new attachment and stamps
 * it with the instance, creator account, time and project before saving. deleteById removes one
 * record, and the finder returns an instance's attachments. create and deleteById run in a
 * transaction, so a failed check on any attachment rolls back those already saved in that call.
 */
package com.torvevio.platform.titan.starter.service.internal;

import com.torvevio.platform.titan.starter.entity.ProcessInstanceAttachmentEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceEntity;
import com.torvevio.platform.titan.starter.repository.ProcessInstanceAttachmentRepository;
import com.torvevio.platform.titan.starter.service.ProcessInstanceAttachmentService;
import com.torvevio.platform.titan.starter.service.ProcessInstanceService;

import java.security.Principal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 流程实例附件的服务实现（附件文件本身由文件服务保存，这里只记录附件信息）
 *
 */
public class ProcessInstanceAttachmentServiceImpl implements ProcessInstanceAttachmentService {

  @Autowired
  protected ProcessInstanceAttachmentRepository processInstanceAttachmentRepository;

  @Autowired
  protected ProcessInstanceService processInstanceService;

  @Override
  @Transactional
  public Set<ProcessInstanceAttachmentEntity> create(String processInstanceId, Set<ProcessInstanceAttachmentEntity> attachments, Principal principal) {
    Validate.notBlank(processInstanceId, "流程实例ID不能为空");
    Validate.notEmpty(attachments, "附件不能为空");
    // The instance is looked up by the engine's process instance id and must exist. Its
    // projectName is copied onto every attachment.
    ProcessInstanceEntity processInstance = this.processInstanceService.findByProcessInstanceId(processInstanceId);
    Validate.notNull(processInstance, "未找到流程实例对象");
    Date now = new Date();
    Set<ProcessInstanceAttachmentEntity> result = new HashSet<>();
    for (ProcessInstanceAttachmentEntity attachment : attachments) {
      // A preset id is rejected, so each save inserts a new row rather than targeting an existing
      // one.
      Validate.isTrue(attachment.getId() == null, "创建附件不能有ID");
      Validate.notBlank(attachment.getFileName(), "文件名不能为空");
      Validate.notBlank(attachment.getRelativeLocal(), "文件路径不能为空");
      attachment.setProcessInstance(processInstance);
      attachment.setCreateAccount(principal.getName());
      // All attachments in one call share the same createTime.
      attachment.setCreateTime(now);
      attachment.setProjectName(processInstance.getProjectName());
      // Collects the entity returned by save rather than the argument itself.
      result.add(this.processInstanceAttachmentRepository.save(attachment));
    }
    return result;
  }

  @Override
  @Transactional
  public void deleteById(String instanceAttachmentId) {
    Validate.notBlank(instanceAttachmentId, "附件ID不能为空");
    // A missing row becomes null and fails the check below with a validation error, instead of
    // throwing from Optional.
    ProcessInstanceAttachmentEntity attachment = this.processInstanceAttachmentRepository.findById(instanceAttachmentId).orElse(null);
    Validate.notNull(attachment, "附件不存在");
    this.processInstanceAttachmentRepository.delete(attachment);
  }

  @Override
  public Set<ProcessInstanceAttachmentEntity> findDetailsByProcessInstanceId(String processInstanceId) {
    // A blank id returns an empty set without querying.
    if (StringUtils.isBlank(processInstanceId)) {
      return new HashSet<>();
    }
    return this.processInstanceAttachmentRepository.findDetailsByProcessInstanceId(processInstanceId);
  }
}
