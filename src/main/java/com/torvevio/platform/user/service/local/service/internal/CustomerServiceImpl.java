/*
 * Finds customers by building one JPQL query over user extensions joined to their users, adding a
 * filter for each non-blank code or name condition. Both public methods run through query: the
 * list form passes no page and so reads every match, while the paged form also runs a count with
 * the same filters. Each selected row of id, code and user name is copied into a CustomerVo.
 */
package com.torvevio.platform.user.service.local.service.internal;

import com.torvevio.platform.user.common.enums.UserTypeEnum;
import com.torvevio.platform.user.common.service.CustomerService;
import com.torvevio.platform.user.common.vo.CustomerVo;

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
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * 客户信息的本地实现：客户即用户扩展信息中用户类型为客户（UserTypeEnum.CUSTOMER）且未标记删除的用户；
 * 客户编码为用户扩展编码，客户名称为用户姓名。条件 code 等于匹配，name 模糊匹配。
 */
public class CustomerServiceImpl implements CustomerService {

  private static final String FROM = " from UserExtendEntity ue inner join ue.user u";

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public List<CustomerVo> finAllByConditions(Map<String, Object> conditions) {
    return query(conditions, null).getContent();
  }

  @Override
  public Page<CustomerVo> findByConditions(Map<String, Object> conditions, Pageable pageable) {
    // A null pageable becomes the first page of 50 rows.
    return query(conditions, pageable == null ? PageRequest.of(0, 50) : pageable);
  }

  @SuppressWarnings("unchecked")
  private Page<CustomerVo> query(Map<String, Object> conditions, Pageable pageable) {
    conditions = conditions == null ? new HashMap<>() : conditions;
    // The select and the count share this clause and the params map, so the total always counts
    // the same rows the page is drawn from.
    StringBuilder where = new StringBuilder(" where ue.userType = :userType and ue.isDelete = 0");
    Map<String, Object> params = new HashMap<>();
    params.put("userType", UserTypeEnum.CUSTOMER.getType());
    Object code = conditions.get("code");
    if (code != null && StringUtils.isNotBlank(code.toString())) {
      where.append(" and ue.code = :code");
      params.put("code", code.toString());
    }
    Object name = conditions.get("name");
    if (name != null && StringUtils.isNotBlank(name.toString())) {
      where.append(" and u.userName like :name");
      // Wrapped in % on both sides for a contains match, so "li" becomes "%li%".
      params.put("name", "%" + name + "%");
    }
    Query query = entityManager.createQuery("select ue.id, ue.code, u.userName" + FROM + where + " order by u.createTime desc");
    params.forEach(query::setParameter);
    long total = -1;
    if (pageable != null) {
      Query count = entityManager.createQuery("select count(ue)" + FROM + where);
      params.forEach(count::setParameter);
      total = ((Number) count.getSingleResult()).longValue();
      // The offset is the page number times the page size, so page 2 with size 50 starts at row
      // 100.
      query.setFirstResult((int) pageable.getOffset());
      query.setMaxResults(pageable.getPageSize());
    }
    List<Object[]> rows = query.getResultList();
    List<CustomerVo> content = rows.stream().map(row -> {
      CustomerVo vo = new CustomerVo();
      vo.setId((String) row[0]);
      vo.setCode((String) row[1]);
      vo.setName((String) row[2]);
      return vo;
    }).collect(Collectors.toList());
    // Without a pageable, PageImpl takes its total from the content size, so the -1 set above is
    // never used.
    return pageable == null ? new PageImpl<>(content) : new PageImpl<>(content, pageable, total);
  }
}
