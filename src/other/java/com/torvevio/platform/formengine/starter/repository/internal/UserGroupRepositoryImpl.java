/*
 * Pages user groups with JPQL assembled at runtime. The optional groupName and status entries of
 * the conditions map each add the same filter to a list query and to a count query, and the same
 * values are bound to both. The count then becomes the page's total.
 */
package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.UserGroupEntity;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * 用户组仓库默认实现类
 */
public class UserGroupRepositoryImpl implements UserGroupRepositoryCustom {

  @Autowired
  @PersistenceContext
  private EntityManager entityManager;

  @SuppressWarnings("unchecked")
  @Override
  public Page<UserGroupEntity> queryPage(Pageable pageable, Map<String, Object> conditions) {
    // The always-true 1=1 lets every optional filter be appended as a plain AND clause, whether or
    // not an earlier one was added.
    String hql = "from UserGroupEntity ue where 1=1 ";
    String countHql = "select count(*) from UserGroupEntity ue where 1=1 ";
    Object groupName = conditions.get("groupName");
    if (groupName != null) {
      hql = hql + " AND ue.groupName = :groupName ";
      countHql = countHql + " AND ue.groupName = :groupName ";
    }
    Object status = conditions.get("status");
    if (status != null) {
      hql = hql + " AND ue.tstatus = :status ";
      countHql = countHql + " AND ue.tstatus = :status ";
    }
    Query query = this.entityManager.createQuery(hql);
    Query countQuery = this.entityManager.createQuery(countHql);
    // Parameters are bound only when their clause was appended, because JPA rejects setting a
    // parameter name that the query string does not contain.
    if (groupName != null) {
      query.setParameter("groupName", groupName);
      countQuery.setParameter("groupName", groupName);
    }
    if (status != null) {
      query.setParameter("status", status);
      countQuery.setParameter("status", status);
    }

    // The offset is page number times page size, so page 2 with size 10 starts at row 20. No ORDER
    // BY is added, so the row order across pages is left to the database.
    query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
    query.setMaxResults(pageable.getPageSize());
    List<UserGroupEntity> resutls = query.getResultList();
    // count(*) returns a single Long row, which becomes the page's total element count.
    long count = (Long) countQuery.getResultList().get(0);
    PageImpl<UserGroupEntity> currentPage = new PageImpl<UserGroupEntity>(resutls, pageable, count);
    return currentPage;
  }
}
