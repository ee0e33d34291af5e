/*
 * Pages the form instances of one template, newest created first. A row query is limited to the
 * requested page, and a count query with the same filter has no limit.
 */
package com.torvevio.platform.kuiper.starter.repository.internal;

import com.torvevio.platform.kuiper.entity.InstanceEntity;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 按模板分页查询表单实例，按创建时间倒序
 */
@Repository("InstanceRepositoryImpl")
public class InstanceRepositoryImpl implements InstanceRepositoryCustom {

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Page<InstanceEntity> findByTemplateId(String templateId, Pageable pageable) {
    // Ordering by createTime desc puts the most recent instances on page 0.
    Query query = entityManager.createQuery("select i from InstanceEntity i where i.template.id = :templateId order by i.createTime desc");
    Query countQuery = entityManager.createQuery("select count(i) from InstanceEntity i where i.template.id = :templateId");
    query.setParameter("templateId", templateId);
    countQuery.setParameter("templateId", templateId);
    // The offset comes from the Pageable, so page 1 of size 20 skips 20 rows.
    query.setFirstResult((int) pageable.getOffset());
    query.setMaxResults(pageable.getPageSize());
    @SuppressWarnings("unchecked")
    List<InstanceEntity> results = query.getResultList();
    // The count comes from the unlimited query, which lets PageImpl compute the total number of
    // pages.
    Long count = (Long) countQuery.getSingleResult();
    return new PageImpl<>(results, pageable, count);
  }
}
