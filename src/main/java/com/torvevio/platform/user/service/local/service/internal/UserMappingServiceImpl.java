/*
 * Keeps one stored row of relation settings (user-group, user-org, user-position and org-position)
 * and returns it to callers as a UserMappingVo. Both init and findOne read the whole table and use
 * only the first row. init creates that row when the table is empty, while findOne returns null
 * and writes nothing. update changes a row found by id, and only for the fields the caller set.
 * Every result is built with copyObjectByWhiteList, using HashSet and ArrayList as the collection
 * types and passing no property names.
 */
package com.torvevio.platform.user.service.local.service.internal;

import com.torvevio.platform.common.enums.RbacRelationEnum;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.user.common.service.UserMappingService;
import com.torvevio.platform.user.common.vo.UserMappingVo;
import com.torvevio.platform.user.service.local.entity.UserMappingEntity;
import com.torvevio.platform.user.service.local.repository.UserMappingRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 用户的关联设定（用户与分组、组织、岗位，组织与岗位的对应关系）的本地实现。只保存一条设定。
 */
public class UserMappingServiceImpl implements UserMappingService {

  @Autowired
  private UserMappingRepository userMappingRepository;

  @Autowired
  @Qualifier("nebulaToolkitService")
  private NebulaToolkitService nebulaToolkitService;

  /**
   * 已有设定时返回第一条，否则按表的默认值（用户关系多对多，组织与岗位一对多）新建
   */
  @Override
  @Transactional
  public UserMappingVo init() {
    // Loads all rows. If more than one exists, the order of the list from findAll decides which
    // row is used.
    List<UserMappingEntity> mappings = userMappingRepository.findAll();
    UserMappingEntity mapping;
    if (!CollectionUtils.isEmpty(mappings)) {
      mapping = mappings.get(0);
    } else {
      mapping = new UserMappingEntity();
      // These defaults apply only when the table is empty. The three user relations become
      // many-to-many and org-to-position becomes one-to-many, each stored as the enum's relation
      // value.
      mapping.setUserGroupRelation(RbacRelationEnum.MANY_TO_MANY.getRelation());
      mapping.setUserOrgRelation(RbacRelationEnum.MANY_TO_MANY.getRelation());
      mapping.setUserPositionRelation(RbacRelationEnum.MANY_TO_MANY.getRelation());
      mapping.setOrgPositionRelation(RbacRelationEnum.ONE_TO_MANY.getRelation());
      // The new row is saved before the copy, so later findOne and update calls find it instead of
      // seeing an empty table.
      userMappingRepository.save(mapping);
    }
    return nebulaToolkitService.copyObjectByWhiteList(mapping, UserMappingVo.class, HashSet.class, ArrayList.class);
  }

  /**
   * 只更新传入的非空关系
   */
  @Override
  @Transactional
  public UserMappingVo update(UserMappingVo userMappingVo) {
    Validate.notNull(userMappingVo, "更新时用户关联设置不能为空!!");
    Validate.notBlank(userMappingVo.getId(), "更新时主键ID不能为空!!");
    UserMappingEntity mapping = userMappingRepository.findById(userMappingVo.getId()).orElse(null);
    // orElse(null) turns a missing row into a failure of this check rather than a
    // NoSuchElementException.
    Validate.notNull(mapping, "更新对象不存在，请检查！！！");
    // A null field means "keep the stored value", so this method can change a relation but cannot
    // clear it.
    if (userMappingVo.getUserGroupRelation() != null) {
      mapping.setUserGroupRelation(userMappingVo.getUserGroupRelation());
    }
    if (userMappingVo.getUserOrgRelation() != null) {
      mapping.setUserOrgRelation(userMappingVo.getUserOrgRelation());
    }
    if (userMappingVo.getUserPositionRelation() != null) {
      mapping.setUserPositionRelation(userMappingVo.getUserPositionRelation());
    }
    if (userMappingVo.getOrgPositionRelation() != null) {
      mapping.setOrgPositionRelation(userMappingVo.getOrgPositionRelation());
    }
    userMappingRepository.save(mapping);
    return nebulaToolkitService.copyObjectByWhiteList(mapping, UserMappingVo.class, HashSet.class, ArrayList.class);
  }

  /**
   * 没有设定时返回null（UserInitProcess 以此判断是否需要初始化）
   */
  @Override
  public UserMappingVo findOne() {
    List<UserMappingEntity> mappings = userMappingRepository.findAll();
    // Unlike init, an empty table gives null here and nothing is created.
    if (CollectionUtils.isEmpty(mappings)) {
      return null;
    }
    return nebulaToolkitService.copyObjectByWhiteList(mappings.get(0), UserMappingVo.class, HashSet.class, ArrayList.class);
  }
}
