/*
 * Stores the multi-instance settings of a process template node, at most one per node, with the
 * preset assignees saved under the settings' id. One save call covers insert, update and delete.
 * It finds the node's stored settings by node id and removes them when given null. Otherwise it
 * updates or inserts them and then saves the assignees.
 */
package com.torvevio.platform.titan.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.titan.starter.entity.ProcessAssignmentEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeMultiEntity;
import com.torvevio.platform.titan.starter.repository.ProcessTemplateNodeMultiRepository;
import com.torvevio.platform.titan.starter.service.ProcessAssignmentService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateNodeMultiService;

import java.util.Date;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 流程模版节点会签属性的服务实现：每个节点至多一条会签属性，预置的会签人员以会签属性ID为资源保存
 *
 */
public class ProcessTemplateNodeMultiServiceImpl implements ProcessTemplateNodeMultiService {

  @Autowired
  protected ProcessTemplateNodeMultiRepository processTemplateNodeMultiRepository;

  @Autowired
  protected ProcessAssignmentService processAssignmentService;

  @Autowired
  protected PlatformContext platformContext;

  /**
   * 保存节点的会签属性；传入null时删除节点已有的会签属性及其会签人员并返回null
   */
  @Override
  @Transactional
  public ProcessTemplateNodeMultiEntity save(ProcessTemplateNodeEntity processTemplateNodeEntity, ProcessTemplateNodeMultiEntity multi) {
    Validate.notNull(processTemplateNodeEntity, "流程节点不能为空");
    // A node without an id cannot have stored settings yet, so the lookup is skipped.
    ProcessTemplateNodeMultiEntity old = processTemplateNodeEntity.getId() == null ? null
        : this.processTemplateNodeMultiRepository.findByProcessTemplateNodeId(processTemplateNodeEntity.getId());
    if (multi == null) {
      if (old != null) {
        this.processAssignmentService.deleteByResourceId(old.getId());
        this.processTemplateNodeMultiRepository.delete(old);
      }
      return null;
    }
    Validate.notNull(multi.getMiType(), "会签类型不能为空");
    // Assignees are read from the submitted object before current may switch to the stored one, so
    // the submitted set is the one that gets saved.
    Set<ProcessAssignmentEntity> assignments = multi.getAssignments();
    Date now = new Date();
    ProcessTemplateNodeMultiEntity current = old;
    // A new row reuses the submitted object with its id cleared. An existing row keeps its id and
    // create time and takes only the three copied fields.
    if (current == null) {
      current = multi;
      current.setId(null);
      current.setProcessTemplateNode(processTemplateNodeEntity);
      current.setCreateTime(now);
    } else {
      current.setMiType(multi.getMiType());
      current.setPresetMiAssignments(multi.getPresetMiAssignments());
      current.setCompletionCondition(multi.getCompletionCondition());
    }
    current.setProjectName(platformContext.getAppName());
    current.setModifyTime(now);
    this.processTemplateNodeMultiRepository.save(current);
    current.setAssignments(this.processAssignmentService.save(current.getId(), assignments));
    return current;
  }
}
