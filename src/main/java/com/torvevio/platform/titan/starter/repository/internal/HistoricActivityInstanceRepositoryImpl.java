/*
 * Deletes rows from Flowable's ACT_HI_ACTINST history table with native SQL, either per activity
 * instance id or per task id.
 */
package com.torvevio.platform.titan.starter.repository.internal;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.flowable.engine.history.HistoricActivityInstance;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * 直接删除流程引擎表ACT_HI_ACTINST中历史活动的实现（回退、取回时清理历史）
 *
 */
@Repository("HistoricActivityInstanceRepositoryImpl")
public class HistoricActivityInstanceRepositoryImpl implements HistoricActivityInstanceRepositoryCustom {

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public void delete(List<HistoricActivityInstance> histories) {
        // A null or empty list does nothing.
        if (CollectionUtils.isEmpty(histories)) {
            return;
        }
        // Issues one DELETE per entry and discards the per-row counts.
        for (HistoricActivityInstance history : histories) {
            this.delete(history);
        }
    }

    @Override
    public int delete(HistoricActivityInstance activities) {
        return this.entityManager.createNativeQuery("DELETE FROM ACT_HI_ACTINST WHERE ID_ = :id")
                .setParameter("id", activities.getId()).executeUpdate();
    }

    /**
     * Removes every history row tied to this task, which can be more than one, and returns how
     * many were removed.
     */
    @Override
    public int deleteByTaskId(String taskId) {
        return this.entityManager.createNativeQuery("DELETE FROM ACT_HI_ACTINST WHERE TASK_ID_ = :taskId")
                .setParameter("taskId", taskId).executeUpdate();
    }
}
