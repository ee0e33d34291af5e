/*
 * Builds and runs a paged JPQL search over instance views. queryPage appends a filter to both a
 * data query and a matching count query for each non-null condition entry, then buildParams binds
 * the same entries to both. The two methods must therefore test the same keys in the same way. The
 * project filter is always present, bound first to the application name from PlatformContext. The
 * page slice and the total count are combined into a PageImpl.
 */
package com.torvevio.platform.kuiper.starter.repository.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.kuiper.entity.InstanceViewEntity;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * Implements the paged instance-view search declared by InstanceViewRepositoryCustom, registered
 * under the bean name InstanceViewRepositoryImpl.
 */
@Repository(value = "InstanceViewRepositoryImpl")
public class InstanceViewRepositoryImpl implements InstanceViewRepositoryCustom {
  /**
   * Both queries of one queryPage call are created on this transaction-bound EntityManager.
   */
  @Autowired
  @PersistenceContext
  private EntityManager entityManager;
  /**
   * Supplies the application name used as the default project filter.
   */
  @Autowired
  private PlatformContext platformContext;

  /**
   * Each key below is both a lookup key in the condition map and the name of the parameter it
   * binds, so changing one string changes both sides.
   */
  private static final String MESS_CODE = "code";
  private static final String MESS_INSTANCE_ID = "instanceId";
  private static final String MESS_CVERSION = "cversion";
  private static final String MESS_TEMPLATE_NAME = "templateName";
  private static final String MESS_DOMAIN = "domain";
  private static final String MESS_PROJECT_NAME = "projectName";
  /**
   * Begin and end times bound createTime inclusively (>= and <=); either may be given alone.
   */
  private static final String MESS_BEGIN_CREATETIME = "beginCreateTime";
  private static final String MESS_END_CREATETIME = "endCreateTime";
  /**
   * Filters on ins.creatorUserName, not on a field named userName.
   */
  private static final String MESS_USER_NAME = "userName";

  /**
   * 动态查询语句
   * 
   *
   * @param pageable 分页信息
   * @param condition 查询条件
   * @return 分页结果
   */
  @Override
  public Page<InstanceViewEntity> queryPage(Pageable pageable, Map<String, Object> condition) {
    // The constant 1=1 lets every later filter be appended with AND, whichever filters are
    // present.
    String hql = "from InstanceViewEntity ins where 1=1 ";
    String countSql = "select count(*) from InstanceViewEntity ins where 1=1 ";
    // This filter is added unconditionally, so :projectName must be bound on every call, which the
    // default binding below guarantees.
    hql = hql + " and ins.projectName=:projectName ";
    countSql = countSql + " and ins.projectName=:projectName ";
    Object code = condition.get(MESS_CODE);
    if (code != null) {
      hql = hql + " AND ins.templateCode = :code ";
      countSql = countSql + " AND ins.templateCode = :code ";
    }
    Object instanceId = condition.get(MESS_INSTANCE_ID);
    if (instanceId != null) {
      hql = hql + " AND ins.id = :instanceId ";
      countSql = countSql + " AND ins.id = :instanceId ";
    }
    Object templateName = condition.get(MESS_TEMPLATE_NAME);
    if (templateName != null) {
      hql = hql + " AND ins.templateName = :templateName ";
      countSql = countSql + " AND ins.templateName = :templateName ";
    }
    Object cversion = condition.get(MESS_CVERSION);
    if (cversion != null) {
      hql = hql + " AND ins.cversion = :cversion ";
      countSql = countSql + " AND ins.cversion = :cversion ";
    }
    Object domain = condition.get(MESS_DOMAIN);
    if (domain != null) {
      hql = hql + " AND ins.domain = :domain ";
      countSql = countSql + " AND ins.domain = :domain ";
    }
    Object beginCreateTime = condition.get(MESS_BEGIN_CREATETIME);
    if (beginCreateTime != null) {
      hql = hql + " AND ins.createTime >= :beginCreateTime ";
      countSql = countSql + " AND ins.createTime >= :beginCreateTime ";
    }
    Object endCreateTime = condition.get(MESS_END_CREATETIME);
    if (endCreateTime != null) {
      hql = hql + " AND ins.createTime <= :endCreateTime ";
      countSql = countSql + " AND ins.createTime <= :endCreateTime ";
    }
    Object userName = condition.get(MESS_USER_NAME);
    if (userName != null) {
      hql = hql + " AND ins.creatorUserName = :userName ";
      countSql = countSql + " AND ins.creatorUserName = :userName ";
    }
    // Ordering goes only on the data query, newest instances first; the count query returns a
    // single number and needs none.
    hql = hql + " order by ins.createTime desc ";
    Query query = entityManager.createQuery(hql);
    Query countQuery = entityManager.createQuery(countSql);
    // The default is bound before buildParams runs so that a non-blank projectName condition can
    // overwrite it afterwards.
    query.setParameter(InstanceViewRepositoryImpl.MESS_PROJECT_NAME, platformContext.getAppName());
    countQuery.setParameter(InstanceViewRepositoryImpl.MESS_PROJECT_NAME, platformContext.getAppName());
    buildParams(query, countQuery, condition);
    // The offset is the zero-based page number times the page size: page 2 of size 20 starts at
    // row 40, and setMaxResults then takes rows 40 to 59.
    query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
    query.setMaxResults(pageable.getPageSize());

    List<InstanceViewEntity> resutls = query.getResultList();
    // The count query yields one row holding a Long, used as the total for PageImpl; the paging
    // limits set above apply only to the data query.
    Long count = (Long) countQuery.getResultList().get(0);
    return new PageImpl<InstanceViewEntity>(resutls, pageable, count);
  }

  /**
   * 设置参数
   * 
   *
   * @param query 数据查询
   * @param countQuery 计数查询
   * @param condition 查询条件
   */
  private void buildParams(Query query, Query countQuery, Map<String, Object> condition) {

    // Each parameter is bound under the same non-null test that added its predicate in queryPage.
    // Binding a name absent from the query, or leaving a placeholder unbound, makes the query
    // fail. For {code: "A", userName: "u"}, only code, userName and projectName are bound.
    Object code = condition.get(MESS_CODE);
    if (code != null) {
      query.setParameter(MESS_CODE, code);
      countQuery.setParameter(MESS_CODE, code);
    }
    Object instanceId = condition.get(MESS_INSTANCE_ID);
    if (instanceId != null) {
      query.setParameter(MESS_INSTANCE_ID, instanceId);
      countQuery.setParameter(MESS_INSTANCE_ID, instanceId);
    }
    Object cversion = condition.get(MESS_CVERSION);
    if (cversion != null) {
      query.setParameter(MESS_CVERSION, cversion);
      countQuery.setParameter(MESS_CVERSION, cversion);
    }
    Object templateName = condition.get(MESS_TEMPLATE_NAME);
    if (templateName != null) {
      query.setParameter(MESS_TEMPLATE_NAME, templateName);
      countQuery.setParameter(MESS_TEMPLATE_NAME, templateName);
    }
    Object domain = condition.get(MESS_DOMAIN);
    if (domain != null) {
      query.setParameter(MESS_DOMAIN, domain);
      countQuery.setParameter(MESS_DOMAIN, domain);
    }
    // 条件中给出的项目名会覆盖默认的应用名
    String projectName = (String) condition.get(MESS_PROJECT_NAME);
    // A null, empty or whitespace-only projectName keeps the application-name default. The value
    // must be a String, or the cast above fails.
    if (StringUtils.isNotBlank(projectName)) {
      query.setParameter(MESS_PROJECT_NAME, projectName);
      countQuery.setParameter(MESS_PROJECT_NAME, projectName);
    }
    Object beginCreateTime = condition.get(MESS_BEGIN_CREATETIME);
    if (beginCreateTime != null) {
      query.setParameter(MESS_BEGIN_CREATETIME, beginCreateTime);
      countQuery.setParameter(MESS_BEGIN_CREATETIME, beginCreateTime);
    }
    Object endCreateTime = condition.get(MESS_END_CREATETIME);
    if (endCreateTime != null) {
      query.setParameter(MESS_END_CREATETIME, endCreateTime);
      countQuery.setParameter(MESS_END_CREATETIME, endCreateTime);
    }
    Object userName = condition.get(MESS_USER_NAME);
    if (userName != null) {
      query.setParameter(MESS_USER_NAME, userName);
      countQuery.setParameter(MESS_USER_NAME, userName);
    }
  }

}
