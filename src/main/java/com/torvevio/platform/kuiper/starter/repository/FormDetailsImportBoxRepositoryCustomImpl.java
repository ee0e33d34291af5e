/*
 * Pages through import-box records by building an entity select query and a matching count query
 * from a condition map. Both queries, their named parameters and the pageable are then handed to
 * the inherited queryByConditions helper. The two public methods contain the same code, so they
 * accept the same keys and return the same results for the same input. Every query is limited to
 * the given delete flag and project name. Optional keys add further filters to both queries, and
 * only the select query receives an order by clause.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.common.repository.PageRepositoryImpl;
import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxEntity;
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

@Repository("FormDetailsImportBoxRepositoryCustomImpl")
public class FormDetailsImportBoxRepositoryCustomImpl implements FormDetailsImportBoxRepositoryCustom, PageRepositoryImpl {

  /**
   * Injected persistence context, used only as the first argument to queryByConditions in both
   * methods.
   */
  @Autowired
  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Page<FormDetailsImportBoxEntity> queryPageByDelete(Map<String, Object> conditions, Pageable pageable) {
    // Required keys: a missing account, appName or isDelete throws NullPointerException, and
    // isDelete must be a Boolean or the cast fails.
    String account = conditions.get("account").toString();
    boolean isDelete = (boolean) conditions.get("isDelete");
    String appName = conditions.get("appName").toString();

    // Starting with 1=1 lets each optional clause begin with and. Every clause goes into both
    // builders, so the count covers the same rows as the page.
    StringBuilder sqlBuilder = new StringBuilder("from FormDetailsImportBoxEntity e where 1=1 and e.isDelete = :isDelete and e.projectName=:appName ");
    StringBuilder countBuilder = new StringBuilder(
        "select count(*) from FormDetailsImportBoxEntity e where 1=1 and e.isDelete = :isDelete and e.projectName=:appName ");
    Map<String, Object> parameter = Maps.newHashMap();
    parameter.put("isDelete", isDelete);
    parameter.put("appName", appName);
    // Executor scoping: any account other than admin is limited to its own rows, and userAccount
    // is ignored for it. Admin sees all executors unless userAccount names one.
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
    // Only admin can filter by a substring of executorName; for other accounts userName is
    // silently skipped.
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
    // The start time is compared as formatted day text. The condition must therefore use the
    // year-month-day form, and it matches every time within that day.
    if (conditions.get("executeStartTime") != null) {
      String executeStartTime = conditions.get("executeStartTime").toString();
      sqlBuilder.append(" and date_format(e.executeStartTime,'%Y-%m-%d') = :executeStartTime");
      countBuilder.append(" and date_format(e.executeStartTime,'%Y-%m-%d') = :executeStartTime");
      parameter.put("executeStartTime", executeStartTime);
    }
    if (conditions.get("executeResult") != null) {
      // Requires an Integer array. Duplicates collapse, so {3, 3, 4} binds as the set {3, 4}.
      Integer[] executeResultArr = (Integer[]) conditions.get("executeResult");
      Set<Integer> executeResult = Sets.newHashSet(executeResultArr);
      sqlBuilder.append(" and e.executeResult in (:executeResult)");
      countBuilder.append(" and e.executeResult in (:executeResult)");
      parameter.put("executeResult", executeResult);
    }
    // The count query is left unordered; only the select gets the sort.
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
      // Used when no sort was given or every property failed the name check.
      sqlBuilder.append("executeStartTime desc");
    }
    return queryByConditions(entityManager, sqlBuilder.toString(), countBuilder.toString(), parameter, pageable, false,
        FormDetailsImportBoxEntity.class);
  }

  /**
   * The body matches queryPageByDelete line for line. executeResult narrows the rows only when
   * that key is present, and the same required keys, executor scoping and sort rules apply.
   */
  @Override
  public Page<FormDetailsImportBoxEntity> queryPageByDeleteAndExecuteResult(Map<String, Object> conditions, Pageable pageable) {
    // Throws NullPointerException when account, isDelete or appName is missing, as in
    // queryPageByDelete.
    String account = conditions.get("account").toString();
    boolean isDelete = (boolean) conditions.get("isDelete");
    String appName = conditions.get("appName").toString();

    StringBuilder sqlBuilder = new StringBuilder("from FormDetailsImportBoxEntity e where 1=1 and e.isDelete = :isDelete and e.projectName=:appName ");
    StringBuilder countBuilder = new StringBuilder(
        "select count(*) from FormDetailsImportBoxEntity e where 1=1 and e.isDelete = :isDelete and e.projectName=:appName ");
    Map<String, Object> parameter = Maps.newHashMap();
    parameter.put("isDelete", isDelete);
    parameter.put("appName", appName);
    // Non-admin accounts see only their own rows; admin may pick one executor through userAccount.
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
    if (conditions.get("executeStartTime") != null) {
      String executeStartTime = conditions.get("executeStartTime").toString();
      sqlBuilder.append(" and date_format(e.executeStartTime,'%Y-%m-%d') = :executeStartTime");
      countBuilder.append(" and date_format(e.executeStartTime,'%Y-%m-%d') = :executeStartTime");
      parameter.put("executeStartTime", executeStartTime);
    }
    // executeResult is optional here too; without it, rows of every result are returned.
    if (conditions.get("executeResult") != null) {
      Integer[] executeResultArr = (Integer[]) conditions.get("executeResult");
      Set<Integer> executeResult = Sets.newHashSet(executeResultArr);
      sqlBuilder.append(" and e.executeResult in (:executeResult)");
      countBuilder.append(" and e.executeResult in (:executeResult)");
      parameter.put("executeResult", executeResult);
    }
    // Order by is added to the select only. An empty or fully rejected sort falls back to
    // executeStartTime desc in the else branch.
    sqlBuilder.append(" order by e.");
    Set<String> orders = Sets.newLinkedHashSet();
    for (Sort.Order order : pageable.getSort()) {
      // sort properties are concatenated into the query, so only plain property names are accepted
      if (!order.getProperty().matches("[A-Za-z0-9_.]+")) {
        continue;
      }
      orders.add(order.getProperty() + " " + order.getDirection().name());
    }
    if (!CollectionUtils.isEmpty(orders)) {
      sqlBuilder.append(StringUtils.join(orders, ","));
    } else {
      sqlBuilder.append("executeStartTime desc");
    }
    // The false flag and the entity class are passed through unchanged, as in queryPageByDelete.
    return queryByConditions(entityManager, sqlBuilder.toString(), countBuilder.toString(), parameter, pageable, false,
        FormDetailsImportBoxEntity.class);
  }
}
