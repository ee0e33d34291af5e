/*
 * Pages positions through one shared filter set built by conditions(). queryPage returns whole
 * entities, and findByPositionLevelAndConditions returns flat rows of position, user and
 * organization fields. The joins let filters refer to users (u), the organization (o) and the
 * level (pl). Each joined user adds another row for the same position.
 */
package com.torvevio.platform.user.service.local.repository.internal;

import com.torvevio.platform.user.common.vo.PositionSimpleVo;
import com.torvevio.platform.user.service.local.entity.PositionEntity;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * PositionRepositoryCustom 的实现。条件（见 PositionController 的说明）：
 * code、nameEqual、tstatus、positionLevel（职级id）等于匹配；name、userName、orgName 模糊匹配；
 * flag 为 1 时查询 ids/codes 范围内，为 0 时查询范围外。
 */
public class PositionRepositoryCustomV1Impl implements PositionRepositoryCustom {

  @PersistenceContext
  private EntityManager entityManager;

  /**
   * The left joins keep positions that have no users, organization or level; those fields then
   * come back null.
   */
  private static final String FROM = " from PositionV1Entity p left join p.users u left join p.organization o left join p.positionLevel pl";

  private HqlConditions conditions(Map<String, Object> conditions) {
    HqlConditions hql = new HqlConditions()
        .eq("p.code", "code", conditions.get("code"))
        .eq("p.name", "nameEqual", conditions.get("nameEqual"))
        .eq("p.tstatus", "tstatus", HqlConditions.toInteger(conditions.get("tstatus")))
        .like("p.name", "name", conditions.get("name"))
        .like("u.userName", "userName", conditions.get("userName"))
        .eq("pl.id", "positionLevel", conditions.get("positionLevel"))
        .like("o.orgName", "orgName", conditions.get("orgName"));
    // A null flag ignores ids and codes. 1 keeps positions inside them, and any other value keeps
    // those outside. Each list applies only when it is non-empty.
    Integer flag = HqlConditions.toInteger(conditions.get("flag"));
    if (flag != null) {
      hql.in("p.id", "ids", HqlConditions.toCollection(conditions.get("ids")), flag == 1);
      hql.in("p.code", "codes", HqlConditions.toCollection(conditions.get("codes")), flag == 1);
    }
    return hql;
  }

  @Override
  public Page<PositionEntity> queryPage(Pageable pageable, Map<String, Object> conditions) {
    conditions = conditions == null ? new HashMap<>() : conditions;
    // distinct in both the select and the count gives one row and one count per position despite
    // the user join.
    return conditions(conditions).page(entityManager, "select distinct p" + FROM, "select count(distinct p)" + FROM,
        " order by p.createTime desc", pageable);
  }

  @Override
  public Page<PositionSimpleVo> findByPositionLevelAndConditions(Pageable pageable, Map<String, Object> conditions) {
    conditions = conditions == null ? new HashMap<>() : conditions;
    // Each row here is a position–user pair, and count(p) counts the same joined rows, so the
    // total matches this content.
    Page<Object[]> rows = conditions(conditions).page(entityManager,
        "select p.code, p.name, u.userName, u.account, o.orgName, p.createTime" + FROM,
        "select count(p)" + FROM, " order by p.createTime desc", pageable);
    // The array indexes follow the select order, and userCode takes the user's account.
    List<PositionSimpleVo> content = rows.getContent().stream().map(row -> {
      PositionSimpleVo vo = new PositionSimpleVo();
      vo.setCode((String) row[0]);
      vo.setName((String) row[1]);
      vo.setUserName((String) row[2]);
      vo.setUserCode((String) row[3]);
      vo.setOrgName((String) row[4]);
      vo.setCreateTime((Date) row[5]);
      return vo;
    }).collect(Collectors.toList());
    return new PageImpl<>(content, pageable, rows.getTotalElements());
  }
}
