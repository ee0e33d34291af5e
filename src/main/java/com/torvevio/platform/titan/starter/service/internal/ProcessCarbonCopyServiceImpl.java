/*
 * Creates carbon-copy records about a process task and marks them read. create writes one record
 * per receiver code and stores the code as an assignment saved through ProcessAssignmentService.
 * All of its records start with unread state 0 and share one timestamp. read rebuilds the current
 * user's own codes (account, positions and roles) and sets matching unread records of an instance
 * to state 1. findMyByConditions pages the user's copies within the current application.
 */
package com.torvevio.platform.titan.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.titan.starter.entity.ProcessAssignmentEntity;
import com.torvevio.platform.titan.starter.entity.ProcessCarbonCopyEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceEntity;
import com.torvevio.platform.titan.starter.repository.ProcessCarbonCopyRepository;
import com.torvevio.platform.titan.starter.service.ProcessAssignmentService;
import com.torvevio.platform.titan.starter.service.ProcessCarbonCopyService;
import com.torvevio.platform.titan.starter.service.TitanToolkitService;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.flowable.task.api.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 抄送记录的服务实现：每个抄送接收人（username:、position:、role:编码）一条记录，接收人以审批代理人的形式保存
 *
 */
public class ProcessCarbonCopyServiceImpl implements ProcessCarbonCopyService {

  @Autowired
  protected ProcessCarbonCopyRepository processCarbonCopyRepository;

  @Autowired
  protected ProcessAssignmentService processAssignmentService;

  @Autowired
  protected UserService userService;

  @Autowired
  protected RoleService roleService;

  /**
   * Selected by bean name. It provides the position and role codes that read builds.
   */
  @Autowired
  @Qualifier("TitanToolkitService")
  protected TitanToolkitService titanToolkitService;

  @Autowired
  protected PlatformContext platformContext;

  @Override
  @Transactional
  public List<ProcessCarbonCopyEntity> create(Task task, ProcessInstanceEntity instance, UserVo sender, List<String> carbonCopyUserIds) {
    Validate.notNull(task, "任务不能为空");
    Validate.notNull(instance, "流程实例不能为空");
    Validate.notNull(sender, "抄送人不能为空");
    // Each entry is a receiver code, for example "role:ADMIN". An empty list fails here, before
    // anything is written.
    Validate.notEmpty(carbonCopyUserIds, "抄送接收人不能为空");
    List<ProcessCarbonCopyEntity> result = new ArrayList<>();
    // One Date serves the whole batch, so every record from this call has the same createTime.
    Date now = new Date();
    for (String assignment : carbonCopyUserIds) {
      ProcessCarbonCopyEntity carbonCopy = new ProcessCarbonCopyEntity();
      carbonCopy.setProcessInstance(instance);
      carbonCopy.setTaskId(task.getId());
      carbonCopy.setSenderAccount(sender.getAccount());
      carbonCopy.setSender(sender);
      carbonCopy.setState(0);
      carbonCopy.setCreateTime(now);
      carbonCopy.setProjectName(instance.getProjectName());
      // 接收人先以一个新的资源ID保存：抄送记录的接收人列不能为空
      ProcessAssignmentEntity receive = this.processAssignmentService.save(UUID.randomUUID().toString(), assignment);
      carbonCopy.setReceiveAssignment(receive);
      // All records are saved inside one transaction, so a runtime failure on any receiver rolls
      // back the whole batch. The list is not deduplicated: a repeated code produces two records.
      this.processCarbonCopyRepository.save(carbonCopy);
      result.add(carbonCopy);
    }
    return result;
  }

  @Override
  public Page<ProcessCarbonCopyEntity> findMyByConditions(Pageable pageable, Principal principal, ProcessCarbonCopyEntity processCarbonCopyEntity) {
    // Finds the user by account name, then reloads them by id with details. The search is scoped
    // to the current application name.
    UserVo user = this.userService.findDetailsById(this.userService.findByAccount(principal.getName()).getId());
    Validate.notNull(user, "未找到当前用户");
    return this.processCarbonCopyRepository.findMyByConditions(pageable, processCarbonCopyEntity, user, this.platformContext.getAppName());
  }

  /**
   * 将流程实例中发给当前用户（本人、所在岗位或角色）的抄送记录置为已读
   */
  @Override
  @Transactional
  public void read(String instanceId, Principal principal) {
    // A blank instance id is rejected before any user lookup.
    Validate.isTrue(StringUtils.isNotBlank(instanceId), "流程实例ID不能为空");
    UserVo user = this.userService.findDetailsById(this.userService.findByAccount(principal.getName()).getId());
    Validate.notNull(user, "未找到当前用户");
    List<String> assignments = new ArrayList<>();
    // Codes take the same forms create stores, for example account "u01" gives "username:u01".
    assignments.add(StringUtils.join("username:", user.getAccount()));
    assignments.addAll(this.titanToolkitService.getAssignmentPositionCodes(user.getPositions()));
    // Position codes come from the loaded user, and role codes from RoleService by user id.
    assignments.addAll(this.titanToolkitService.getAssignmentRoleCodes(this.roleService.findAllByUserId(user.getId(), 0)));
    Date now = new Date();
    // A record matches if its receiver equals any of these codes. A copy sent to a role or
    // position is therefore marked read by the first member who reads it.
    for (ProcessCarbonCopyEntity carbonCopy : this.processCarbonCopyRepository.findByProcessInstanceIdAndAssignments(instanceId, assignments)) {
      // Only unread (0) records change, so repeat reads keep the first readTime and already-read
      // rows are not saved again.
      if (carbonCopy.getState() == 0) {
        carbonCopy.setState(1);
        carbonCopy.setReadTime(now);
        this.processCarbonCopyRepository.save(carbonCopy);
      }
    }
  }
}
