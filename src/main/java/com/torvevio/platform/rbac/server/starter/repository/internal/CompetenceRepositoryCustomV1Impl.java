/*
 * Builds filtered competence queries at run time. A shared helper turns the non-empty fields of a
 * CompetenceVo into a JPQL where clause plus a map of named parameters. findByConditions runs that
 * clause twice, once for the page of rows and once for the total count, and binds the same
 * parameters to both. findAllByConditions runs it once without paging and loads each competence's
 * parent.
 */
package com.torvevio.platform.rbac.server.starter.repository.internal;

import com.torvevio.platform.rbac.server.starter.entity.CompetenceEntity;
import com.torvevio.platform.rbac.server.vo.CompetenceVo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * CompetenceRepositoryCustom 的实现：comment、resource 模糊匹配，code、methods、viewItem、tstatus 等于匹配
 */
public class CompetenceRepositoryCustomV1Impl implements CompetenceRepositoryCustom {

  @PersistenceContext
  private EntityManager entityManager;

  /**
   * Fills params as a side effect, and every key it adds matches a placeholder in the returned
   * clause. Both queries built from the clause therefore accept the whole map.
   */
  private String where(CompetenceVo vo, Map<String, Object> params) {
    // The constant 1=1 lets each condition start with " and" whatever came before.
    StringBuilder where = new StringBuilder(" where 1=1 ");
    // A null filter yields no conditions and leaves params empty, so every competence matches.
    if (vo == null) {
      return where.toString();
    }
    // Blank text, such as "" or "  ", is ignored. Otherwise the value is wrapped for a contains
    // match: "abc" becomes "%abc%".
    if (StringUtils.isNotBlank(vo.getComment())) {
      where.append(" and c.comment like :comment");
      params.put("comment", "%" + vo.getComment() + "%");
    }
    if (StringUtils.isNotBlank(vo.getResource())) {
      where.append(" and c.resource like :resource");
      params.put("resource", "%" + vo.getResource() + "%");
    }
    // code and methods must match exactly, unlike comment and resource.
    if (StringUtils.isNotBlank(vo.getCode())) {
      where.append(" and c.code = :code");
      params.put("code", vo.getCode());
    }
    if (StringUtils.isNotBlank(vo.getMethods())) {
      where.append(" and c.methods = :methods");
      params.put("methods", vo.getMethods());
    }
    // Only a null check is done here, so any non-null value, including 0, filters.
    if (vo.getViewItem() != null) {
      where.append(" and c.viewItem = :viewItem");
      params.put("viewItem", vo.getViewItem());
    }
    if (vo.getTstatus() != null) {
      where.append(" and c.tstatus = :tstatus");
      params.put("tstatus", vo.getTstatus());
    }
    return where.toString();
  }

  @Override
  @SuppressWarnings("unchecked")
  public Page<CompetenceEntity> findByConditions(Pageable pageable, CompetenceVo competenceVo) {
    Map<String, Object> params = new HashMap<>();
    String where = where(competenceVo, params);
    // Sorted by sortIndex, then newest creation date first.
    Query query = entityManager.createQuery("select c from CompetenceV1Entity c" + where + " order by c.sortIndex, c.createDate desc");
    // The count query shares the where clause but has no order by.
    Query count = entityManager.createQuery("select count(c) from CompetenceV1Entity c" + where);
    // Each parameter is bound to both queries so the total matches the filtered rows.
    params.forEach((k, v) -> {
      query.setParameter(k, v);
      count.setParameter(k, v);
    });
    // The offset is page number times page size. For example, page 2 of size 10 starts at row 20.
    query.setFirstResult((int) pageable.getOffset());
    query.setMaxResults(pageable.getPageSize());
    List<CompetenceEntity> content = query.getResultList();
    // The count comes back as a Number and is widened to long for the page total.
    return new PageImpl<>(content, pageable, ((Number) count.getSingleResult()).longValue());
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<CompetenceEntity> findAllByConditions(CompetenceVo competenceVo) {
    Map<String, Object> params = new HashMap<>();
    String where = where(competenceVo, params);
    // The left join fetch loads each parent in the same query and keeps competences without one.
    // distinct returns each competence once, and there is no paging.
    Query query = entityManager.createQuery("select distinct c from CompetenceV1Entity c left join fetch c.parent" + where + " order by c.sortIndex");
    params.forEach(query::setParameter);
    return query.getResultList();
  }
}
