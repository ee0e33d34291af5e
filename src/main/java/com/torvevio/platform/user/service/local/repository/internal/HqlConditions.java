/*
 * Builds a dynamic HQL where clause and its named parameters. eq, like and in each add a clause
 * only for a non-empty value. page or list then joins the clause to the caller's select and order
 * text, binds the stored parameters and runs the query. Parameter names must differ within one
 * instance, because params is keyed by name and a repeated name keeps only the last value.
 */
package com.torvevio.platform.user.service.local.repository.internal;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * 自定义查询片段共用的条件拼装：空值（null、空白字符串、空集合）的条件不参与查询，取值一律作为参数传入。
 */
class HqlConditions {

  /**
   * Starting with 1=1 lets every added clause begin with " and ".
   */
  private final StringBuilder where = new StringBuilder(" where 1=1 ");
  private final Map<String, Object> params = new HashMap<>();

  /**
   * Only null, blank text, empty collections and zero-length arrays count as empty. A number such
   * as 0 does not, so eq with 0 still adds its clause.
   */
  static boolean isEmpty(Object value) {
    if (value == null) {
      return true;
    }
    if (value instanceof CharSequence) {
      return StringUtils.isBlank((CharSequence) value);
    }
    if (value instanceof Collection) {
      return ((Collection<?>) value).isEmpty();
    }
    if (value.getClass().isArray()) {
      return java.lang.reflect.Array.getLength(value) == 0;
    }
    return false;
  }

  HqlConditions eq(String path, String name, Object value) {
    if (!isEmpty(value)) {
      where.append(" and ").append(path).append(" = :").append(name);
      params.put(name, value);
    }
    return this;
  }

  HqlConditions like(String path, String name, Object value) {
    if (!isEmpty(value)) {
      where.append(" and ").append(path).append(" like :").append(name);
      // The value becomes a contains match: "abc" is bound as "%abc%".
      params.put(name, "%" + value + "%");
    }
    return this;
  }

  HqlConditions in(String path, String name, Object values, boolean in) {
    if (!isEmpty(values)) {
      where.append(" and ").append(path).append(in ? " in :" : " not in :").append(name);
      params.put(name, values);
    }
    return this;
  }

  /** 请求参数中的数字可能以字符串传入 */
  static Integer toInteger(Object value) {
    if (isEmpty(value)) {
      return null;
    }
    // A Number is truncated, so 2.9 becomes 2. Text is trimmed, so " 3 " becomes 3, and
    // non-numeric text throws NumberFormatException.
    return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
  }

  /** 集合参数可能以集合、数组或逗号分隔的字符串传入 */
  static Collection<?> toCollection(Object value) {
    if (isEmpty(value)) {
      return null;
    }
    if (value instanceof Collection) {
      return (Collection<?>) value;
    }
    if (value instanceof Object[]) {
      return java.util.Arrays.asList((Object[]) value);
    }
    // split drops empty tokens and does not trim, so "a,,b" gives [a, b] and "a, b" gives [a, "
    // b"].
    return java.util.Arrays.asList(StringUtils.split(value.toString(), ","));
  }

  String where() {
    return where.toString();
  }

  void bind(Query query) {
    params.forEach(query::setParameter);
  }

  /** 按 select 语句与 count 语句查询一页数据 */
  @SuppressWarnings("unchecked")
  <T> Page<T> page(EntityManager entityManager, String select, String count, String orderBy, Pageable pageable) {
    // Both queries share the where text and the parameters, so the total counts the same filtered
    // rows. Only the page query is ordered.
    Query query = entityManager.createQuery(select + where() + orderBy);
    Query countQuery = entityManager.createQuery(count + where());
    bind(query);
    bind(countQuery);
    // With a page size of 10, page 2 starts at offset 20.
    query.setFirstResult((int) pageable.getOffset());
    query.setMaxResults(pageable.getPageSize());
    List<T> content = query.getResultList();
    // The count query returns one Long, which is read through Number.
    long total = ((Number) countQuery.getSingleResult()).longValue();
    return new PageImpl<>(content, pageable, total);
  }

  @SuppressWarnings("unchecked")
  <T> List<T> list(EntityManager entityManager, String select, String orderBy) {
    Query query = entityManager.createQuery(select + where() + orderBy);
    bind(query);
    return query.getResultList();
  }
}
