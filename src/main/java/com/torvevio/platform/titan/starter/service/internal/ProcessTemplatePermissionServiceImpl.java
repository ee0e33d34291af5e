/*
 * Keeps the set of permissions of a process template. create checks each permission in a set and
 * inserts it, linked to the template and stamped with the application name and one shared
 * timestamp. update replaces the template's whole set: it deletes the stored permissions, flushes,
 * and calls create with the new set.
 */
package com.torvevio.platform.titan.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplatePermissionEntity;
import com.torvevio.platform.titan.starter.repository.ProcessTemplatePermissionRepository;
import com.torvevio.platform.titan.starter.service.ProcessTemplatePermissionService;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * 流程模版权限（可发起人）的服务实现
 *
 */
public class ProcessTemplatePermissionServiceImpl implements ProcessTemplatePermissionService {

  @Autowired
  protected ProcessTemplatePermissionRepository processTemplatePermissionRepository;

  @Autowired
  protected PlatformContext platformContext;

  protected void saveValidation(ProcessTemplatePermissionEntity permission) {
    Validate.notNull(permission.getType(), "权限类型不能为空");
    // The type must lie between 0 and 5 inclusive, so 5 passes and 6 fails. A null type is already
    // stopped by the check above.
    Validate.inclusiveBetween(0L, 5L, permission.getType(), "权限类型不合法");
    Validate.notBlank(permission.getPermissionValue(), "权限值不能为空");
    Validate.notBlank(permission.getPermissionName(), "权限名称不能为空");
  }

  @Override
  @Transactional
  public void create(ProcessTemplateEntity processTemplate, Set<ProcessTemplatePermissionEntity> permissions) {
    // A null or empty set does nothing, so an update with no permissions just clears the
    // template's permissions.
    if (CollectionUtils.isEmpty(permissions)) {
      return;
    }
    Date now = new Date();
    for (ProcessTemplatePermissionEntity permission : permissions) {
      this.saveValidation(permission);
      // Ids are cleared so every permission is inserted as a new row, even one that came from an
      // earlier load.
      permission.setId(null);
      permission.setProcessTemplate(processTemplate);
      permission.setProjectName(platformContext.getAppName());
      permission.setCreateTime(now);
      permission.setModifyTime(now);
      this.processTemplatePermissionRepository.save(permission);
    }
  }

  /**
   * 以传入的权限集合替换模版原有的权限
   */
  @Override
  @Transactional
  public void update(ProcessTemplateEntity processTemplate, Set<ProcessTemplatePermissionEntity> permissions) {
    Validate.isTrue(processTemplate != null && StringUtils.isNotBlank(processTemplate.getId()), "流程模版ID不能为空");
    Set<ProcessTemplatePermissionEntity> olds = this.processTemplatePermissionRepository.findByProcessTemplateId(processTemplate.getId());
    this.processTemplatePermissionRepository.deleteAll(olds);
    // Flushing writes the deletes to the database before create issues its inserts in the same
    // transaction.
    this.processTemplatePermissionRepository.flush();
    this.create(processTemplate, permissions == null ? new HashSet<>() : permissions);
  }

  @Override
  public Set<ProcessTemplatePermissionEntity> findByProcessTemplateId(String id) {
    // A blank id returns an empty set without running a query.
    if (StringUtils.isBlank(id)) {
      return new HashSet<>();
    }
    return this.processTemplatePermissionRepository.findByProcessTemplateId(id);
  }
}
