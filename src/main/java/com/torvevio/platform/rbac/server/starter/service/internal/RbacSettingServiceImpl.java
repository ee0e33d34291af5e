/*
 * Keeps the RBAC relation settings as a single record. init and findRbacSetting both return the
 * first stored record, creating one with all four relations set to many-to-many when none exists.
 * update overwrites only the relations supplied. Every result is copied into an RbacSettingVo by
 * toVo.
 */
package com.torvevio.platform.rbac.server.starter.service.internal;

import com.torvevio.platform.common.enums.RbacRelationEnum;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.rbac.server.service.RbacSettingService;
import com.torvevio.platform.rbac.server.starter.entity.RbacSettingEntity;
import com.torvevio.platform.rbac.server.starter.repository.RbacSettingRepository;
import com.torvevio.platform.rbac.server.vo.RbacSettingVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.CollectionUtils;

/**
 * rbac 环境设置（用户、用户组、组织机构、岗位与角色的对应关系）的默认实现。只保存一条设定，
 * 没有时按表的默认值（全部多对多）建立。
 */
public class RbacSettingServiceImpl implements RbacSettingService {

  @Autowired
  private RbacSettingRepository rbacSettingRepository;

  @Autowired
  @Qualifier("nebulaToolkitService")
  private NebulaToolkitService nebulaToolkitService;

  private RbacSettingVo toVo(RbacSettingEntity entity) {
    // Builds a new RbacSettingVo from the entity, naming HashSet and ArrayList as the collection
    // types and listing no extra properties.
    return nebulaToolkitService.copyObjectByWhiteList(entity, RbacSettingVo.class, HashSet.class, ArrayList.class);
  }

  @Override
  @Transactional
  public RbacSettingVo init() {
    // findAll has no ordering; if several rows exist, the first one returned is the one used.
    List<RbacSettingEntity> settings = rbacSettingRepository.findAll();
    if (!CollectionUtils.isEmpty(settings)) {
      return toVo(settings.get(0));
    }
    RbacSettingEntity setting = new RbacSettingEntity();
    setting.setUserRoleRelation(RbacRelationEnum.MANY_TO_MANY.getRelation());
    setting.setRoleGroupRelation(RbacRelationEnum.MANY_TO_MANY.getRelation());
    setting.setRoleOrgRelation(RbacRelationEnum.MANY_TO_MANY.getRelation());
    setting.setRolePositionRelation(RbacRelationEnum.MANY_TO_MANY.getRelation());
    // The new row is saved before the vo is built from it.
    rbacSettingRepository.save(setting);
    return toVo(setting);
  }

  /**
   * 只更新传入的非空关系
   */
  @Override
  @Transactional
  public RbacSettingVo update(RbacSettingVo rbacSetting) {
    Validate.notNull(rbacSetting, "更新时rbac环境设置不能为空!!");
    // An id is required and its row must exist; update never creates a record.
    Validate.notBlank(rbacSetting.getId(), "更新时主键ID不能为空!!");
    RbacSettingEntity setting = rbacSettingRepository.findById(rbacSetting.getId()).orElse(null);
    Validate.notNull(setting, "更新对象不存在，请检查！！！");
    // A null field keeps its stored value. For example, passing only rolePositionRelation leaves
    // the other three unchanged.
    if (rbacSetting.getUserRoleRelation() != null) {
      setting.setUserRoleRelation(rbacSetting.getUserRoleRelation());
    }
    if (rbacSetting.getRoleGroupRelation() != null) {
      setting.setRoleGroupRelation(rbacSetting.getRoleGroupRelation());
    }
    if (rbacSetting.getRoleOrgRelation() != null) {
      setting.setRoleOrgRelation(rbacSetting.getRoleOrgRelation());
    }
    if (rbacSetting.getRolePositionRelation() != null) {
      setting.setRolePositionRelation(rbacSetting.getRolePositionRelation());
    }
    rbacSettingRepository.save(setting);
    return toVo(setting);
  }

  @Override
  @Transactional
  public RbacSettingVo findRbacSetting() {
    // Reads go through init, so the first read on an empty table writes the default row; this is
    // why the method is @Transactional.
    return init();
  }
}
