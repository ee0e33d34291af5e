/*
 * Lists position levels together with the roles bound to them, using native SQL across the level,
 * mapping and role tables. findByConditions builds one where clause from the optional filters. It
 * puts that clause and the same named parameters on both a row query and a count query, so the
 * page content and the total always match. Both public methods turn raw rows into
 * PositionLevelSimpleVo through toVos, which relies on the fixed column order of the select list.
 */
package com.torvevio.platform.rbac.server.starter.repository.internal;

import com.torvevio.platform.user.common.vo.PositionLevelSimpleVo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * RolePositionLevelMappingRepositoryCustom 的实现：职位级别（user v1 的 engine_position_level）与其绑定的角色，
 * 每个职级与角色的组合为一行（未绑定角色的职级也列出）。name、roleName 模糊匹配，code、roleCode 等于匹配。
 */
public class RolePositionLevelMappingRepositoryCustomV1Impl implements RolePositionLevelMappingRepositoryCustom {

  /**
   * The left joins keep levels with no mapping; such rows come back with null role code and role
   * name. A level bound to two roles gives two rows, so paging and the count are per level-role
   * pair, not per level.
   */
  private static final String FROM = " from engine_position_level pl"
      + " left join engine_rbac_role_position_level_mapping m on m.position_level_code = pl.code"
      + " left join engine_role r on r.id = m.role_id";

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Page<PositionLevelSimpleVo> findByConditions(Map<String, Object> conditions, Pageable pageable) {
    // Null conditions act as an empty map: no filter is added and every row matches.
    conditions = conditions == null ? new HashMap<>() : conditions;
    // "1=1" lets every filter start with " and ", whichever ones are present.
    StringBuilder where = new StringBuilder(" where 1=1 ");
    Map<String, Object> params = new HashMap<>();
    like(where, params, "pl.name", "name", conditions.get("name"));
    like(where, params, "r.role_name", "roleName", conditions.get("roleName"));
    eq(where, params, "pl.code", "code", conditions.get("code"));
    eq(where, params, "r.role_code", "roleCode", conditions.get("roleCode"));
    Query query = entityManager.createNativeQuery(
        "select pl.code, pl.name, r.role_code, r.role_name, pl.state" + FROM + where + " order by pl.create_time desc");
    // The count reuses FROM and the where clause but drops the order by, which has no effect on a
    // count.
    Query count = entityManager.createNativeQuery("select count(*)" + FROM + where);
    params.forEach((k, v) -> {
      query.setParameter(k, v);
      count.setParameter(k, v);
    });
    // The offset comes from the page, for example page 2 of size 20 gives first result 40.
    query.setFirstResult((int) pageable.getOffset());
    query.setMaxResults(pageable.getPageSize());
    return new PageImpl<>(toVos(query), pageable, ((Number) count.getSingleResult()).longValue());
  }

  @Override
  public List<PositionLevelSimpleVo> findDetailsByPositionLevelCode(String positionLevelCode) {
    Query query = entityManager.createNativeQuery(
        "select pl.code, pl.name, r.role_code, r.role_name, pl.state" + FROM + " where pl.code = :code");
    query.setParameter("code", positionLevelCode);
    return toVos(query);
  }

  /**
   * A null or blank value adds nothing. Otherwise the value is wrapped in % on both sides, so "ab"
   * becomes "%ab%" and matches any text containing it.
   */
  private static void like(StringBuilder where, Map<String, Object> params, String column, String name, Object value) {
    if (value != null && StringUtils.isNotBlank(value.toString())) {
      where.append(" and ").append(column).append(" like :").append(name);
      params.put(name, "%" + value + "%");
    }
  }

  private static void eq(StringBuilder where, Map<String, Object> params, String column, String name, Object value) {
    if (value != null && StringUtils.isNotBlank(value.toString())) {
      where.append(" and ").append(column).append(" = :").append(name);
      // The value is bound as text, so a numeric condition 5 is compared as "5".
      params.put(name, value.toString());
    }
  }

  @SuppressWarnings("unchecked")
  private static List<PositionLevelSimpleVo> toVos(Query query) {
    // Each row is an Object[] in select order: code, name, role_code, role_name, state.
    List<Object[]> rows = query.getResultList();
    return rows.stream().map(row -> {
      PositionLevelSimpleVo vo = new PositionLevelSimpleVo();
      vo.setCode((String) row[0]);
      vo.setName((String) row[1]);
      vo.setRoleCode((String) row[2]);
      vo.setRoleName((String) row[3]);
      // State is read through Number so any numeric column type maps to Integer; a null state
      // stays null.
      vo.setState(row[4] == null ? null : ((Number) row[4]).intValue());
      return vo;
    }).collect(Collectors.toList());
  }
}
