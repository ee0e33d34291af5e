/*
 * Pages users with JPQL assembled from the optional userName, account and useStatus entries of the
 * conditions map, newest first. A count query carries the same filters and parameters and supplies
 * the page total.
 */
package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.UserEntity;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 用户信息的仓库
 */
@Repository("UserRepositoryImpl")
public class UserRepositoryImpl implements UserRepositoryCustom {

  @SuppressWarnings("unchecked")
  @Override
  public Page<UserEntity> queryPage(Pageable pageable, Map<String, Object> conditions) {
    // The list query fetch-joins roles so they load with each user. The count query omits the join
    // and counts users only.
    String hql = "from UserEntity u left join fetch u.roles where 1 = 1";
    String countHql = "select count(*) from UserEntity u where 1 = 1";
    Object userName = conditions.get("userName");
    if (userName != null) {
      hql = hql + " AND u.userName = :userName ";
      countHql = countHql + " AND u.userName = :userName ";
    }
    Object account = conditions.get("account");
    if (account != null) {
      hql = hql + " AND u.account = :account ";
      countHql = countHql + " AND u.account = :account ";
    }
    Object useStatus = conditions.get("useStatus");
    if (useStatus != null) {
      hql = hql + " AND u.useStatus = :useStatus ";
      countHql = countHql + " AND u.useStatus = :useStatus ";
    }

    // The ordering is appended after all filters so it follows the WHERE clause, and only to the
    // list query, since the count needs no order.
    hql = hql + " order by u.createTime desc ";

    Query query = this.entityManager.createQuery(hql);
    Query countQuery = this.entityManager.createQuery(countHql);
    if (userName != null) {
      query.setParameter("userName", userName);
      countQuery.setParameter("userName", userName);
    }
    if (account != null) {
      query.setParameter("account", account);
      countQuery.setParameter("account", account);
    }
    // Binding stays conditional to mirror the appended clauses, since each parameter name set must
    // appear in its query string.
    if (useStatus != null) {
      query.setParameter("useStatus", useStatus);
      countQuery.setParameter("useStatus", useStatus);
    }
    // The offset is page number times size, so page 0 with size 20 reads rows 0 to 19.
    query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
    query.setMaxResults(pageable.getPageSize());
    List<UserEntity> resutls = query.getResultList();
    long count = (Long) countQuery.getResultList().get(0);
    PageImpl<UserEntity> currentPage = new PageImpl<UserEntity>(resutls, pageable, count);
    return currentPage;
  }

  @Autowired
  @PersistenceContext
  private EntityManager entityManager;
}
