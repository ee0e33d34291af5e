/*
 * Pages through detail import records, optionally for one detail template, with the newest import
 * first. Also reads rows of a detail table through native SQL whose table and column names come
 * from the caller. The paging method builds one where clause and reuses it for the row query and
 * the count query, so the total matches.
 */
package com.torvevio.platform.kuiper.starter.repository.internal;

import com.torvevio.platform.kuiper.entity.InstanceItemImportEntity;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 表单明细导入记录的分页查询，以及按明细模板的表结构查询明细数据
 */
@Repository("InstanceItemImportRepositoryImpl")
public class InstanceItemImportRepositoryImpl implements InstanceItemImportRepositoryCustom {

  /**
   * The container injects this EntityManager, and each call uses the current persistence context.
   */
  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Page<InstanceItemImportEntity> queryPage(Pageable pageable, Map<String, Object> condition) {
    // The "1=1" lets each optional filter be appended as " and ..." without checking whether it is
    // the first.
    String where = " where 1=1 ";
    Object templateItemId = condition.get("templateItemId");
    if (templateItemId != null) {
      where += " and e.templateItemId = :templateItemId ";
    }
    Query query = entityManager.createQuery("select e from InstanceItemImportEntity e" + where + " order by e.importDate desc");
    Query countQuery = entityManager.createQuery("select count(e) from InstanceItemImportEntity e" + where);
    // The parameter is bound only when its clause was added, because setting an unused named
    // parameter makes JPA throw.
    if (templateItemId != null) {
      query.setParameter("templateItemId", templateItemId);
      countQuery.setParameter("templateItemId", templateItemId);
    }
    // The offset comes from the Pageable, so page 2 of size 10 starts at row 20; setFirstResult
    // takes an int, hence the cast.
    query.setFirstResult((int) pageable.getOffset());
    query.setMaxResults(pageable.getPageSize());
    @SuppressWarnings("unchecked")
    List<InstanceItemImportEntity> results = query.getResultList();
    // The count query has no limit, so PageImpl receives the full number of matches.
    Long count = (Long) countQuery.getSingleResult();
    return new PageImpl<>(results, pageable, count);
  }

  /**
   * 查询明细表（strategy）中属于上级数据（advancedStrategy）的各行的指定字段（titles）；
   * fileType为明细表中指向上级数据的字段名
   */
  @Override
  public List<?> queryDynamicItems(List<String> titles, String strategy, String fileType, String advancedStrategy) {
    // Only parentId is bound; titles, strategy and fileType go into the SQL text as given. For
    // example, titles [a, b], table t and column p give "select a,b from t where p = :parentId".
    String sql = String.format("select %s from %s where %s = :parentId", StringUtils.join(titles, ","), strategy, fileType);
    Query query = entityManager.createNativeQuery(sql);
    query.setParameter("parentId", advancedStrategy);
    // Each native row is an Object[] when several columns are selected, or a single value when
    // titles has one entry.
    return query.getResultList();
  }
}
