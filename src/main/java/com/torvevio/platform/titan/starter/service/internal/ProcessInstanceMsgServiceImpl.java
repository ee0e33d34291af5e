/*
 * Saves and lists comments left on a process instance. The four-argument create builds and saves a
 * comment from a user and instance that are already resolved. The principal-based create checks a
 * submitted comment, reloads its instance by process instance id, finds the author by the
 * principal's name, maps the action code to a TaskOperateBtn and then calls the four-argument
 * create. The listing copies the stored comments and attaches each author's user record.
 */
package com.torvevio.platform.titan.starter.service.internal;

import com.torvevio.platform.titan.starter.common.enums.TaskOperateBtn;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceMsgEntity;
import com.torvevio.platform.titan.starter.repository.ProcessInstanceMsgRepository;
import com.torvevio.platform.titan.starter.service.ProcessInstanceMsgService;
import com.torvevio.platform.titan.starter.service.ProcessInstanceService;
import com.torvevio.platform.titan.starter.service.TitanToolkitService;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 流程实例留言的服务实现
 *
 */
public class ProcessInstanceMsgServiceImpl implements ProcessInstanceMsgService {

  @Autowired
  private TitanToolkitService titanToolkitService;
  @Autowired
  protected ProcessInstanceMsgRepository processInstanceMsgRepository;

  @Autowired
  protected ProcessInstanceService processInstanceService;

  @Autowired
  protected UserService userService;

  /**
   * 操作流程时随审批意见留下的留言
   */
  @Override
  @Transactional
  public ProcessInstanceMsgEntity create(UserVo user, ProcessInstanceEntity processInstance, String msg, TaskOperateBtn action) {
    Validate.notNull(user, "留言人不能为空");
    Validate.notNull(processInstance, "流程实例不能为空");
    Validate.notBlank(msg, "留言内容不能为空");
    // The entity is built from scratch, so only the fields set here are saved. The project name
    // comes from the instance, not from the running application.
    ProcessInstanceMsgEntity entity = new ProcessInstanceMsgEntity();
    entity.setProcessInstance(processInstance);
    entity.setMsg(msg);
    // A null action is saved as a null code. Any other action is saved as its getBtn code string.
    entity.setAction(action == null ? null : action.getBtn());
    entity.setCreateAccount(user.getAccount());
    entity.setCreateUser(user);
    entity.setCreateTime(new Date());
    entity.setProjectName(processInstance.getProjectName());
    return this.processInstanceMsgRepository.save(entity);
  }

  @Override
  @Transactional
  public ProcessInstanceMsgEntity create(ProcessInstanceMsgEntity msg, Principal principal) {
    Validate.notNull(msg, "留言不能为空");
    Validate.notBlank(msg.getMsg(), "留言内容不能为空");
    // Only the submitted instance's process instance id is used. The comment is linked to the copy
    // loaded from the store, so any other submitted instance fields are ignored.
    ProcessInstanceEntity processInstance = msg.getProcessInstance();
    Validate.isTrue(processInstance != null && StringUtils.isNotBlank(processInstance.getProcessInstanceId()), "流程实例ID不能为空");
    ProcessInstanceEntity dbInstance = this.processInstanceService.findByProcessInstanceId(processInstance.getProcessInstanceId());
    Validate.notNull(dbInstance, "未找到流程实例对象");
    UserVo user = this.userService.findByAccount(principal.getName());
    Validate.notNull(user, "未找到当前用户");
    // With no action code, the action is BTN_018. A code equal to a button's getBtn gives that
    // button. An unknown code finds no button and becomes null, which is then saved as a null
    // action.
    return this.create(user, dbInstance, msg.getMsg(), msg.getAction() == null ? TaskOperateBtn.BTN_018
        : Arrays.stream(TaskOperateBtn.values()).filter(b -> Objects.equals(b.getBtn(), msg.getAction())).findFirst().orElse(null));
  }

  /**
   * 流程实例的留言，按留言时间先后排列
   */
  @Override
  public List<ProcessInstanceMsgEntity> findByProcessInstanceId(String processInstanceId) {
    if (StringUtils.isBlank(processInstanceId)) {
      return new ArrayList<>();
    }
    // copies without the instance, as the controller writes them whole
    List<ProcessInstanceMsgEntity> msgs = new ArrayList<>(this.titanToolkitService.copyCollectionByWhiteList(
        this.processInstanceMsgRepository.findByProcessInstanceId(processInstanceId), ProcessInstanceMsgEntity.class,
        ProcessInstanceMsgEntity.class, HashSet.class, ArrayList.class));
    // Users are cached per account for this call, so five comments from two accounts need two
    // lookups. HashMap.computeIfAbsent stores nothing when findByAccount returns null, so an
    // account with no user is looked up again for each of its comments.
    Map<String, UserVo> cache = new HashMap<>();
    for (ProcessInstanceMsgEntity msg : msgs) {
      UserVo user = cache.computeIfAbsent(msg.getCreateAccount(), this.userService::findByAccount);
      msg.setCreateUser(user);
    }
    return msgs;
  }
}
