/*
 * Pages through export-box records by building an entity select query and a matching count query
 * from a map of filter conditions. Both queries are always limited to the given delete flag and
 * project name. The same optional filters then go into both, so the total count covers the same
 * rows that can be paged. Only the select gets an order by clause, built from the pageable's sort
 * after each property name is checked. The finished text, the named parameters and the pageable
 * are then handed to the inherited queryByConditions helper.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.common.repository.PageRepositoryImpl;
import com.torvevio.platform.kuiper.entity.FormDetailsExportBoxEntity;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository("FormDetailsExportBoxRepositoryCustomImpl")
public class FormDetailsExportBoxRepositoryCustomImpl implements FormDetailsExportBoxRepositoryCustom, PageRepositoryImpl {

  /**
   * Injected persistence context; it is only passed on to queryByConditions.
   */
  @Autowired
  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Page<FormDetailsExportBoxEntity> queryPageByDelete(Map<String, Object> conditions, Pageable pageable) {
    // account, isDelete and appName are required: a missing one throws NullPointerException, and
    // isDelete must hold a Boolean or the cast fails.
    String account = conditions.get("account").toString();
    boolean isDelete = (boolean) conditions.get("isDelete");
    String appName = conditions.get("appName").toString();

    // The 1=1 lets every later clause start with and. Each clause is appended to both builders
    // with the same parameter name.
    StringBuilder sqlBuilder = new StringBuilder("from FormDetailsExportBoxEntity e where 1=1 and e.isDelete = :isDelete and e.projectName=:appName ");
    StringBuilder countBuilder = new StringBuilder(
        "select count(*) from FormDetailsExportBoxEntity e where 1=1 and e.isDelete = :isDelete and e.projectName=:appName ");
    Map<String, Object> parameter = Maps.newHashMap();
    parameter.put("isDelete", isDelete);
    parameter.put("appName", appName);
    // A non-admin account only sees rows it executed, and userAccount is ignored for it. Admin may
    // narrow to one executor through userAccount, or sees all executors when that key is absent.
    if (!StringUtils.equals(account, "admin")) {
      sqlBuilder.append(" and e.executor = :account");
      countBuilder.append(" and e.executor = :account");
      parameter.put("account", account);
    } else if (conditions.get("userAccount") != null) {
      String userAccount = conditions.get("userAccount").toString();
      sqlBuilder.append(" and e.executor= :userAccount");
      countBuilder.append(" and e.executor= :userAccount");
      parameter.put("userAccount", userAccount);
    }
    // The userName substring match on executorName applies to admin only.
    if (StringUtils.equals(account, "admin") && conditions.get("userName") != null) {
      String userName = conditions.get("userName").toString();
      sqlBuilder.append(" and e.executorName like concat('%',:userName,'%')");
      countBuilder.append(" and e.executorName like concat('%',:userName,'%')");
      parameter.put("userName", userName);
    }
    if (conditions.get("listTemplateName") != null) {
      String listTemplateName = conditions.get("listTemplateName").toString();
      sqlBuilder.append(" and e.listTemplateName like concat('%',:listTemplateName,'%')");
      countBuilder.append(" and e.listTemplateName like concat('%',:listTemplateName,'%')");
      parameter.put("listTemplateName", listTemplateName);
    }
    // The day of executeStartTime is compared as text, so the condition must be formatted
    // year-month-day; it then matches every time within that day.
    if (conditions.get("executeStartTime") != null) {
      String executeStartTime = conditions.get("executeStartTime").toString();
      sqlBuilder.append(" and date_format(e.executeStartTime,'%Y-%m-%d') = :executeStartTime");
      countBuilder.append(" and date_format(e.executeStartTime,'%Y-%m-%d') = :executeStartTime");
      parameter.put("executeStartTime", executeStartTime);
    }
    if (conditions.get("executeResult") != null) {
      // executeResult must be an Integer array, else ClassCastException. Repeated codes collapse
      // in the set, e.g. {1, 1, 2} binds as (1, 2).
      Integer[] executeResultArr = (Integer[]) conditions.get("executeResult");
      Set<Integer> executeResult = Sets.newHashSet(executeResultArr);
      sqlBuilder.append(" and e.executeResult in (:executeResult)");
      countBuilder.append(" and e.executeResult in (:executeResult)");
      parameter.put("executeResult", executeResult);
    }
    // Only the select query is ordered; the count query gets no order by.
    sqlBuilder.append(" order by e.");
    Set<String> orders = Sets.newLinkedHashSet();
    for (Sort.Order order : pageable.getSort()) {
      // sort properties are concatenated into the query, so only plain property names are accepted
      if (!order.getProperty().matches("[A-Za-z0-9_.]+")) {
        continue;
      }
      // Each accepted order becomes the property plus its direction, e.g. executeStartTime
      // descending gives "executeStartTime DESC". The linked set keeps request order and drops
      // repeats.
      orders.add(order.getProperty() + " " + order.getDirection().name());
    }
    if (!CollectionUtils.isEmpty(orders)) {
      sqlBuilder.append(StringUtils.join(orders, ","));
    } else {
      // Fallback when the sort is empty or every property was rejected: newest executions first.
      sqlBuilder.append("executeStartTime desc");
    }
    return queryByConditions(entityManager, sqlBuilder.toString(), countBuilder.toString(), parameter, pageable, false,
        FormDetailsExportBoxEntity.class);
  }

}
