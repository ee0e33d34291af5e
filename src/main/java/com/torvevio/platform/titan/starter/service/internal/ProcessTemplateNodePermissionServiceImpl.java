/*
 * Manages node operation permissions, each keyed by an operation code that must be unique and
 * cannot change. Both create and update run saveValidation first. create stamps the creator,
 * modifier, times and application name. update loads the stored record and copies only the name
 * and operations onto it. The detail lookup fills in the creator and modifier users through
 * loadUser.
 */
package com.torvevio.platform.titan.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodePermissionEntity;
import com.torvevio.platform.titan.starter.repository.ProcessTemplateNodePermissionRepository;
import com.torvevio.platform.titan.starter.service.ProcessTemplateNodePermissionService;
import com.torvevio.platform.user.common.service.user.UserService;

import java.security.Principal;
import java.util.Date;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 流程模版节点操作权限的服务实现
 *
 */
public class ProcessTemplateNodePermissionServiceImpl implements ProcessTemplateNodePermissionService {

  @Autowired
  protected ProcessTemplateNodePermissionRepository processTemplateNodePermissionRepository;

  @Autowired
  protected UserService userService;

  @Autowired
  protected PlatformContext platformContext;

  /**
   * Requires a non-null permission with a non-blank code, name and operations. Both save paths run
   * this before any other check.
   */
  protected void saveValidation(ProcessTemplateNodePermissionEntity permission) {
    Validate.notNull(permission, "节点权限不能为空");
    Validate.notBlank(permission.getOperateCode(), "操作编码不能为空");
    Validate.notBlank(permission.getOperateName(), "操作名称不能为空");
    Validate.notBlank(permission.getOperations(), "操作按钮不能为空");
  }

  @Override
  @Transactional
  public ProcessTemplateNodePermissionEntity create(ProcessTemplateNodePermissionEntity permission, Principal principal) {
    this.saveValidation(permission);
    Validate.isTrue(permission.getId() == null, "创建对象不能有ID");
    // Uniqueness is checked by counting rows with the same code. A second permission with an
    // existing code is rejected, and the message names that code.
    long count = this.processTemplateNodePermissionRepository.countByOperateCode(permission.getOperateCode());
    Validate.isTrue(count == 0, "操作编码已存在：%s", permission.getOperateCode());
    Date now = new Date();
    // principal must not be null. Its name becomes both the creator and the modifier account.
    permission.setCreateAccount(principal.getName());
    permission.setModifyAccount(principal.getName());
    permission.setCreateTime(now);
    permission.setModifyTime(now);
    permission.setProjectName(platformContext.getAppName());
    return this.processTemplateNodePermissionRepository.save(permission);
  }

  @Override
  @Transactional
  public ProcessTemplateNodePermissionEntity update(ProcessTemplateNodePermissionEntity permission, Principal principal) {
    this.saveValidation(permission);
    Validate.notBlank(permission.getId(), "更新对象ID不能为空");
    // A missing record fails validation; it is never created here.
    ProcessTemplateNodePermissionEntity old = this.processTemplateNodePermissionRepository.findById(permission.getId()).orElse(null);
    Validate.notNull(old, "更新对象不存在");
    // The code is compared with the stored one. update can rename a permission and change its
    // operations, but never move it to another code.
    Validate.isTrue(old.getOperateCode().equals(permission.getOperateCode()), "操作编码不能修改");
    old.setOperateName(permission.getOperateName());
    old.setOperations(permission.getOperations());
    old.setModifyAccount(principal.getName());
    old.setModifyTime(new Date());
    return this.processTemplateNodePermissionRepository.save(old);
  }

  @Override
  public Page<ProcessTemplateNodePermissionEntity> findByConditions(ProcessTemplateNodePermissionEntity permission, Pageable page) {
    return this.processTemplateNodePermissionRepository.findByConditions(permission, page);
  }

  @Override
  public ProcessTemplateNodePermissionEntity findDetailById(String id) {
    // A blank id and an id with no record both give null. loadUser ignores null.
    if (StringUtils.isBlank(id)) {
      return null;
    }
    ProcessTemplateNodePermissionEntity permission = this.processTemplateNodePermissionRepository.findById(id).orElse(null);
    this.loadUser(permission);
    return permission;
  }

  @Override
  public void loadUser(ProcessTemplateNodePermissionEntity permission) {
    if (permission == null) {
      return;
    }
    // Each user is looked up separately. A blank account leaves the matching user field as it was.
    if (StringUtils.isNotBlank(permission.getCreateAccount())) {
      permission.setCreateUser(this.userService.findByAccount(permission.getCreateAccount()));
    }
    if (StringUtils.isNotBlank(permission.getModifyAccount())) {
      permission.setModifyUser(this.userService.findByAccount(permission.getModifyAccount()));
    }
  }
}
