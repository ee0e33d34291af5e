/*
 * Builds and runs a paged JPQL search over dynamic task rows for one application name and app
 * code. One where clause and one parameter map are assembled first, with each optional filter
 * appended only when it is given. Both then feed a row query sorted newest first by creation time
 * and a count query, and the results combine into one Page.
 */
package com.torvevio.nebula.task.local.repository.internal;

import com.torvevio.nebula.task.dto.DynamicTaskSchedulerDto;
import com.torvevio.nebula.task.local.entity.DynamicTaskSchedulerEntity;

import java.util.HashMap;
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
 * 动态任务的分页条件查询：按应用程序名和appCode限定，其余条件给出时才参与过滤，按创建时间倒序
 */
@Repository("dynamicTaskSchedulerRepositoryCustomImpl")
public class DynamicTaskSchedulerRepositoryCustomImpl implements DynamicTaskSchedulerRepositoryCustom {

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public Page<DynamicTaskSchedulerEntity> findByConditions(Pageable pageable, DynamicTaskSchedulerDto conditions) {
        // Application name and app code are always bound, and every optional filter below is
        // appended after them with "and", so filters can only narrow the result.
        StringBuilder where = new StringBuilder(" where dts.applicationName = :applicationName and dts.appCode = :appCode");
        Map<String, Object> params = new HashMap<>();
        params.put("applicationName", conditions.getApplicationName());
        params.put("appCode", conditions.getAppCode());
        // Null, empty or whitespace-only text adds no filter. Other text is matched as a
        // substring, so "sync" becomes "%sync%" and matches "daily_sync_job".
        if (StringUtils.isNotBlank(conditions.getTaskCode())) {
            where.append(" and dts.taskCode like :taskCode");
            params.put("taskCode", "%" + conditions.getTaskCode() + "%");
        }
        if (StringUtils.isNotBlank(conditions.getTaskDesc())) {
            where.append(" and dts.taskDesc like :taskDesc");
            params.put("taskDesc", "%" + conditions.getTaskDesc() + "%");
        }
        // The four numeric filters use exact equality and are skipped only when null, so a value
        // of 0 still filters.
        if (conditions.getTaskType() != null) {
            where.append(" and dts.taskType = :taskType");
            params.put("taskType", conditions.getTaskType());
        }
        if (conditions.getInvokeType() != null) {
            where.append(" and dts.invokeType = :invokeType");
            params.put("invokeType", conditions.getInvokeType());
        }
        if (conditions.getTstatus() != null) {
            where.append(" and dts.tstatus = :tstatus");
            params.put("tstatus", conditions.getTstatus());
        }
        if (conditions.getWorkingStatus() != null) {
            where.append(" and dts.workingStatus = :workingStatus");
            params.put("workingStatus", conditions.getWorkingStatus());
        }

        Query query = entityManager.createQuery("select dts from NebulaDynamicTaskSchedulerEntity dts" + where + " order by dts.createTime desc");
        // The count query reuses the where clause without ordering or paging, so the total counts
        // every matching row, not just this page.
        Query countQuery = entityManager.createQuery("select count(dts) from NebulaDynamicTaskSchedulerEntity dts" + where);
        // Each parameter is set on both queries, because both contain every named parameter of the
        // where clause.
        params.forEach((key, value) -> {
            query.setParameter(key, value);
            countQuery.setParameter(key, value);
        });
        // Paging applies to the row query only: page 2 of size 20 gives offset 40 and at most 20
        // rows.
        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());
        @SuppressWarnings("unchecked")
        List<DynamicTaskSchedulerEntity> results = query.getResultList();
        long total = ((Number) countQuery.getSingleResult()).longValue();
        return new PageImpl<>(results, pageable, total);
    }
}
