/*
 * Runs a paged search over role extension rows, filtered on fields of the linked role. Conditions
 * come from a loose map, are turned into a JPQL where clause, and are bound as named parameters to
 * both a data query and a count query built on the same clause.
 */
package com.torvevio.platform.rbac.server.starter.repository.internal;

import com.torvevio.platform.rbac.server.starter.entity.RoleExtendEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * RoleExtendEntityRepositoryCustom 的实现：roleName 模糊匹配，roleCode、tstatus 等于匹配
 */
public class RoleExtendEntityRepositoryCustomV1Impl implements RoleExtendEntityRepositoryCustom {

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  @SuppressWarnings("unchecked")
  public Page<RoleExtendEntity> queryPage(Map<String, Object> conditions, Pageable pageable) {
    // A null map is replaced with an empty one, so every row matches.
    conditions = conditions == null ? new HashMap<>() : conditions;
    StringBuilder where = new StringBuilder(" where 1=1 ");
    Map<String, Object> params = new HashMap<>();
    // Only a null check is done, so an empty string still filters: "" becomes "%%", which matches
    // every role with a non-null name.
    if (conditions.get("roleName") != null) {
      where.append(" and r.roleName like :roleName");
      params.put("roleName", "%" + conditions.get("roleName") + "%");
    }
    // The map value is bound as is, so it must already have the type the role's field expects. The
    // same holds for tstatus.
    if (conditions.get("roleCode") != null) {
      where.append(" and r.roleCode = :roleCode");
      params.put("roleCode", conditions.get("roleCode"));
    }
    if (conditions.get("tstatus") != null) {
      where.append(" and r.tstatus = :tstatus");
      params.put("tstatus", conditions.get("tstatus"));
    }
    // The inner join restricts results to extension rows whose role exists, and it exposes r for
    // the conditions.
    String from = " from RoleExtendEntity re inner join re.roleEntity r";
    // Newest extension rows come first.
    Query query = entityManager.createQuery("select re" + from + where + " order by re.createTime desc");
    Query count = entityManager.createQuery("select count(re)" + from + where);
    // Identical bindings on both queries keep the page total consistent with the rows.
    params.forEach((k, v) -> {
      query.setParameter(k, v);
      count.setParameter(k, v);
    });
    // The offset is page number times page size, for example page 3 of size 20 gives 60.
    query.setFirstResult((int) pageable.getOffset());
    query.setMaxResults(pageable.getPageSize());
    List<RoleExtendEntity> content = query.getResultList();
    // The count arrives as a Number and becomes the page's total.
    return new PageImpl<>(content, pageable, ((Number) count.getSingleResult()).longValue());
  }
}
