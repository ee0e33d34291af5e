/*
 * Builds a paged JPQL search over listeners from whichever fields of a sample entity are filled
 * in. One condition string is appended to both the select and the count query, so the page
 * contents and the total use the same filter. The named parameters go into one map that is passed
 * with both queries to the paging helper from PageRepositoryImpl.
 */
package com.torvevio.platform.titan.starter.repository.internal;

import com.torvevio.platform.common.repository.PageRepositoryImpl;
import com.torvevio.platform.titan.starter.entity.ProcessListenerEntity;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 流程监听器的分页条件查询
 *
 */
@Repository("ProcessListenerRepositoryImpl")
public class ProcessListenerRepositoryImpl implements ProcessListenerRepositoryCustom, PageRepositoryImpl {

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public Page<ProcessListenerEntity> findByConditions(ProcessListenerEntity conditions, Pageable pageable) {
        // where 1=1 lets every optional filter start with " and " without checking whether it is
        // the first one.
        StringBuilder hql = new StringBuilder("select pl from ProcessListenerEntity pl where 1=1 ");
        StringBuilder countHql = new StringBuilder("select count(*) from ProcessListenerEntity pl where 1=1 ");
        StringBuilder condition = new StringBuilder();
        // With a null sample entity the map stays empty, and all listeners are returned newest
        // first.
        Map<String, Object> parameter = new HashMap<>(8);
        if (conditions != null) {
            if (StringUtils.isNotBlank(conditions.getName())) {
                // Name is a substring match, so "mail" finds "sendMail". Blank names add no filter
                // at all.
                condition.append(" and pl.name like CONCAT('%',:name,'%') ");
                parameter.put("name", conditions.getName());
            }
            // type, executeMode and state filter only when non-null. The string fields instead
            // skip values that are blank.
            if (conditions.getType() != null) {
                condition.append(" and pl.type = :type ");
                parameter.put("type", conditions.getType());
            }
            if (StringUtils.isNotBlank(conditions.getListenerEvent())) {
                condition.append(" and pl.listenerEvent = :listenerEvent ");
                parameter.put("listenerEvent", conditions.getListenerEvent());
            }
            if (conditions.getExecuteMode() != null) {
                condition.append(" and pl.executeMode = :executeMode ");
                parameter.put("executeMode", conditions.getExecuteMode());
            }
            if (StringUtils.isNotBlank(conditions.getProjectName())) {
                condition.append(" and pl.projectName = :projectName ");
                parameter.put("projectName", conditions.getProjectName());
            }
            if (conditions.getState() != null) {
                condition.append(" and pl.state = :state ");
                parameter.put("state", conditions.getState());
            }
        }
        // The order by goes only onto the select; the count query takes the bare condition.
        hql.append(condition).append(" order by pl.createTime desc");
        countHql.append(condition);
        // The helper runs both queries with the shared parameters and builds the Page from the
        // results and the total.
        return this.queryByConditions(this.entityManager, hql.toString(), countHql.toString(), parameter, pageable, false, null);
    }
}
