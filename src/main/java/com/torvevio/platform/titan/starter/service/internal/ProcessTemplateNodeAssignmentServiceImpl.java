/*
 * Keeps the one approver configuration of a process template node in step with the node and with
 * the process variables stored under the configuration's id. create inserts a fresh configuration.
 * update looks up the existing one by node id and then edits, creates or removes it. Both attach
 * the result to the node object. The lookup by process definition and node reloads the variables
 * by configuration id.
 */
package com.torvevio.platform.titan.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeAssignmentEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeEntity;
import com.torvevio.platform.titan.starter.entity.ProcessVariableEntity;
import com.torvevio.platform.titan.starter.repository.ProcessTemplateNodeAssignmentRepository;
import com.torvevio.platform.titan.starter.service.ProcessTemplateNodeAssignmentService;
import com.torvevio.platform.titan.starter.service.ProcessVariableService;

import java.util.Date;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 流程节点审批人配置的服务实现：每个节点至多一条审批人配置，其变量以配置ID为数据源保存
 *
 */
public class ProcessTemplateNodeAssignmentServiceImpl implements ProcessTemplateNodeAssignmentService {

  @Autowired
  protected ProcessTemplateNodeAssignmentRepository processTemplateNodeAssignmentRepository;

  @Autowired
  protected ProcessVariableService processVariableService;

  @Autowired
  protected PlatformContext platformContext;

  @Override
  @Transactional
  public void create(ProcessTemplateNodeEntity processTemplateNodeEntity, ProcessTemplateNodeAssignmentEntity assignment) {
    // A null configuration does nothing. This is checked before the node, so a null node also
    // passes here.
    if (assignment == null) {
      return;
    }
    Validate.notNull(processTemplateNodeEntity, "流程节点不能为空");
    Validate.notNull(assignment.getType(), "审批人类型不能为空");
    Set<ProcessVariableEntity> variables = assignment.getVariables();
    Date now = new Date();
    // Clearing the id makes save insert a new row, even if the caller passed a configuration that
    // already exists.
    assignment.setId(null);
    assignment.setProcessTemplateNode(processTemplateNodeEntity);
    assignment.setProjectName(platformContext.getAppName());
    assignment.setCreateTime(now);
    assignment.setModifyTime(now);
    this.processTemplateNodeAssignmentRepository.save(assignment);
    // Variables are saved after the configuration because their source id is the configuration id,
    // read back from the assignment after save.
    assignment.setVariables(this.processVariableService.save(assignment.getId(), variables));
    processTemplateNodeEntity.setAssignment(assignment);
  }

  @Override
  @Transactional
  public void update(ProcessTemplateNodeEntity processTemplateNodeEntity, ProcessTemplateNodeAssignmentEntity assignment) {
    Validate.notNull(processTemplateNodeEntity, "流程节点不能为空");
    ProcessTemplateNodeAssignmentEntity old = this.processTemplateNodeAssignmentRepository.findByProcessTemplateNodeId(processTemplateNodeEntity.getId());
    // With no stored configuration this becomes a create, which does nothing when the assignment
    // is null.
    if (old == null) {
      this.create(processTemplateNodeEntity, assignment);
      return;
    }
    // A null assignment removes the variables first, then the configuration, and then unlinks it
    // from the node.
    if (assignment == null) {
      this.processVariableService.deleteBySourceId(old.getId());
      this.processTemplateNodeAssignmentRepository.delete(old);
      processTemplateNodeEntity.setAssignment(null);
      return;
    }
    Validate.notNull(assignment.getType(), "审批人类型不能为空");
    // Only type, listener and script are copied. The stored id, create time and project name stay
    // as they are.
    old.setType(assignment.getType());
    old.setProcessListener(assignment.getProcessListener());
    old.setScript(assignment.getScript());
    old.setModifyTime(new Date());
    this.processTemplateNodeAssignmentRepository.save(old);
    old.setVariables(this.processVariableService.save(old.getId(), assignment.getVariables()));
    processTemplateNodeEntity.setAssignment(old);
  }

  @Override
  public ProcessTemplateNodeAssignmentEntity findDetailsByProcessDefinitionIdAndProcessNodeId(String processDefinitionId, String processNodeId) {
    ProcessTemplateNodeAssignmentEntity assignment = this.processTemplateNodeAssignmentRepository
        .findDetailsByProcessDefinitionIdAndProcessNodeId(processDefinitionId, processNodeId);
    if (assignment != null) {
      // Returns null when no configuration matches. Otherwise the variables are loaded by the
      // configuration id.
      assignment.setVariables(this.processVariableService.findBySourceId(assignment.getId()));
    }
    return assignment;
  }
}
