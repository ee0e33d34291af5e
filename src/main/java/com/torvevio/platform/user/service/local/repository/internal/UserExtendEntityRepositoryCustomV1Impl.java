/*
 * Pages user extension records that are not marked deleted, each joined with its user, relation
 * record and custom relation record. findByConditions adds a filter for each non-empty field of
 * the condition object through HqlConditions. It then runs the page query and the count query on
 * the same joins and passes each row to toVo, which flattens it into one UserExtendDetailVo.
 */
package com.torvevio.platform.user.service.local.repository.internal;

import com.torvevio.platform.user.common.vo.UserExtendDetailVo;
import com.torvevio.platform.user.service.local.entity.CustomRelationEntity;
import com.torvevio.platform.user.service.local.entity.UserEntity;
import com.torvevio.platform.user.service.local.entity.UserExtendEntity;
import com.torvevio.platform.user.service.local.entity.UserRelationEntity;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * UserExtendEntityRepositoryCustom 的实现：未标记删除的用户扩展信息，连同用户、关联关系组与关联客户展开为一行。
 * account、userName、orgName、positionName、custom 模糊匹配，其余条件等于匹配。
 */
public class UserExtendEntityRepositoryCustomV1Impl implements UserExtendEntityRepositoryCustom {

  @PersistenceContext
  private EntityManager entityManager;

  /**
   * The inner join drops extension records that have no user. The left joins keep records with no
   * relation or custom relation, which leaves r or c null in that row.
   */
  private static final String FROM = " from UserExtendEntity ue inner join ue.user u left join ue.userRelation r left join ue.customRelation c";

  @Override
  public Page<UserExtendDetailVo> findByConditions(UserExtendDetailVo condition, Pageable pageable) {
    // isDelete 0 is a number, which isEmpty never treats as empty, so this clause is always
    // present. A null condition therefore returns every undeleted record.
    HqlConditions hql = new HqlConditions().eq("ue.isDelete", "isDelete", 0);
    if (condition != null) {
      // A filter on an r or c field also drops rows where that join found nothing, because a null
      // column never equals or matches the parameter.
      hql.eq("ue.code", "code", condition.getCode())
          .eq("ue.userType", "userType", condition.getUserType())
          .eq("ue.lockStatus", "lockStatus", condition.getLockStatus())
          .like("u.account", "account", condition.getAccount())
          .like("u.userName", "userName", condition.getUserName())
          .eq("u.useStatus", "useStatus", condition.getUseStatus())
          .eq("r.orgCode", "orgCode", condition.getOrgCode())
          .like("r.orgName", "orgName", condition.getOrgName())
          .eq("r.positionCode", "positionCode", condition.getPositionCode())
          .like("r.positionName", "positionName", condition.getPositionName())
          .eq("r.positionLevelCode", "positionLevelCode", condition.getPositionLevelCode())
          .eq("r.positionLevelName", "positionLevelName", condition.getPositionLevelName())
          .eq("r.superiorCode", "superiorCode", condition.getSuperiorCode())
          .eq("r.superior", "superior", condition.getSuperior())
          .eq("r.authorityRoleCode", "authorityRoleCode", condition.getAuthorityRoleCode())
          .eq("r.authorityRoleName", "authorityRoleName", condition.getAuthorityRoleName())
          .eq("c.customCode", "customCode", condition.getCustomCode())
          .like("c.custom", "custom", condition.getCustom())
          .eq("c.customRoleCode", "customRoleCode", condition.getCustomRoleCode())
          .eq("c.customRole", "customRole", condition.getCustomRole());
    }
    // count(ue) counts joined rows rather than distinct records, so the total agrees with content
    // that has one row per joined combination.
    Page<Object[]> rows = hql.page(entityManager, "select ue, u, r, c" + FROM, "select count(ue)" + FROM,
        " order by u.createTime desc", pageable);
    // The row positions follow the select order ue, u, r, c.
    List<UserExtendDetailVo> content = rows.getContent().stream()
        .map(row -> toVo((UserExtendEntity) row[0], (UserEntity) row[1], (UserRelationEntity) row[2], (CustomRelationEntity) row[3]))
        .collect(Collectors.toList());
    return new PageImpl<>(content, pageable, rows.getTotalElements());
  }

  /**
   * u is never null because of the inner join, so only r and c need checks.
   */
  private UserExtendDetailVo toVo(UserExtendEntity ue, UserEntity u, UserRelationEntity r, CustomRelationEntity c) {
    UserExtendDetailVo vo = new UserExtendDetailVo();
    vo.setId(ue.getId());
    vo.setCode(ue.getCode());
    vo.setUserType(ue.getUserType());
    vo.setLockStatus(ue.getLockStatus());
    vo.setAccount(u.getAccount());
    vo.setUserName(u.getUserName());
    vo.setUseStatus(u.getUseStatus());
    // Relation fields stay null when the row had no relation, so callers see them as absent rather
    // than blank.
    if (r != null) {
      vo.setOrgCode(r.getOrgCode());
      vo.setOrgName(r.getOrgName());
      vo.setPositionCode(r.getPositionCode());
      vo.setPositionName(r.getPositionName());
      vo.setPositionLevelCode(r.getPositionLevelCode());
      vo.setPositionLevelName(r.getPositionLevelName());
      vo.setSuperiorCode(r.getSuperiorCode());
      vo.setSuperior(r.getSuperior());
      vo.setAuthorityRoleCode(r.getAuthorityRoleCode());
      vo.setAuthorityRoleName(r.getAuthorityRoleName());
    }
    // Custom fields stay null when the row had no custom relation.
    if (c != null) {
      vo.setCustom(c.getCustom());
      vo.setCustomCode(c.getCustomCode());
      vo.setCustomRole(c.getCustomRole());
      vo.setCustomRoleCode(c.getCustomRoleCode());
    }
    return vo;
  }
}
