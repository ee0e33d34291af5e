/*
 * Pages the scheduler log entries of one dynamic task within the current project. queryPage builds
 * two queries side by side: an HQL query that returns log entities with their task fetched, and a
 * native SQL count over engine_dynamic_task_log. It adds the same filters to both, using entity
 * fields in one and column names in the other. Only the entity query is ordered, newest start time
 * first, and paged; the count supplies the page's total.
 */
package com.torvevio.platform.core.repository.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.entity.DynamicTaskSchedulerLogEntity;

import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * DynamicTaskSchedulerLog Repository Implements
 * </p>
 * 
 *
 */
@Repository("DynamicTaskSchedulerLogRepositoryImpl")
public class DynamicTaskSchedulerLogRepositoryImpl implements DynamicTaskSchedulerLogRepositoryCustom {
    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private PlatformContext platformContext;
    /**
     * Keys read from the conditions map, also used as the query parameter names.
     */
    private final static String TASK_ID = "taskId";
    private final static String SUCCESS = "success";

    @Override
    public Page<DynamicTaskSchedulerLogEntity> queryPage(Pageable pageable, Map<String, Object> conditions) {
        String hql = "from DynamicTaskSchedulerLogEntity dtl inner join fetch dtl.dynamicTaskScheduler dt where 1 = 1";
        String countSql = "select count(*) from engine_dynamic_task_log dtl where 1 = 1";
        Object taskId = conditions.get(TASK_ID);
        // The task id is required; a missing one throws NullPointerException before any query is
        // built.
        Validate.notNull(taskId, "进行查询是，任务id编号必须传入");
        hql = hql + " AND dtl.projectName=:projectName";
        countSql = countSql + " AND dtl.project_name=:projectName ";

        hql = hql + " AND dt.id = :taskId ";
        countSql = countSql + " AND dtl.dynamic_task = :taskId ";
        Object success = conditions.get(SUCCESS);
        if (success != null) {
            hql = hql + " AND dtl.success = :success ";
            countSql = countSql + " AND dtl.is_success = :success ";
        }

        Object logtime = conditions.get("logtime");
        if (logtime != null) {
            hql = hql + " AND dtl.startTime >= :startTime AND dtl.startTime <= :endTime ";
            countSql = countSql + " AND dtl.start_time >= :startTime AND dtl.start_time <= :endTime ";
        }

        hql = hql + " order by dtl.startTime desc ";
        Query query = entityManager.createQuery(hql);
        // The count is native SQL, so its filters name table columns (project_name, dynamic_task,
        // is_success, start_time) rather than entity fields.
        Query countQuery = entityManager.createNativeQuery(countSql);
        query.setParameter(TASK_ID, taskId);
        countQuery.setParameter(TASK_ID, taskId);
        query.setParameter("projectName", this.platformContext.getAppName());
        countQuery.setParameter("projectName", this.platformContext.getAppName());
        if (success != null) {
            // Any value whose text is not "true", ignoring case, becomes false. The HQL query
            // binds the Boolean while the native count binds 1 or 0, so "TRUE" binds true and 1
            // and "yes" binds false and 0.
            Boolean currentSuccess=Boolean.valueOf(success.toString());
            query.setParameter(SUCCESS, currentSuccess);
            countQuery.setParameter(SUCCESS, Boolean.TRUE.equals(currentSuccess)?1:0);
        }
        if (logtime != null) {
            String logtimeValue=logtime.toString();
            // logtime is a day in yyyy-MM-dd form; appending the two clock times spans that whole
            // day to the second, inclusive at both ends. A value that fails to parse is rethrown
            // as IllegalArgumentException.
            String startTimeValue = StringUtils.join(new String[] { logtimeValue," 00:00:00" });
            String endTimeValue = StringUtils.join(new String[] { logtimeValue," 23:59:59" });
            SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date startTime = null;
            Date endTime = null;
            try {
                startTime = dataFormat.parse(startTimeValue);
                endTime = dataFormat.parse(endTimeValue);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
            query.setParameter("startTime", startTime);
            countQuery.setParameter("startTime", startTime);
            query.setParameter("endTime", endTime);
            countQuery.setParameter("endTime", endTime);
        }

        // The offset is page number times page size, so page 2 of size 20 skips 40 rows.
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        query.setMaxResults(pageable.getPageSize());

        List<DynamicTaskSchedulerLogEntity> results = query.getResultList();
        // The single count row is cast to BigInteger; a driver that returns another numeric type
        // would fail here with ClassCastException.
        BigInteger count = (BigInteger) countQuery.getResultList().get(0);
        return new PageImpl<>(results, pageable, count.longValue());
    }
}
