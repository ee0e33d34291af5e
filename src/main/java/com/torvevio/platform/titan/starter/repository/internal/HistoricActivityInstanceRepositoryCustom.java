/*
 * Declares custom deletes for history activity records: a batch form taking a list, a
 * single-record form and a form keyed by task id. The last two return an int.
 */
package com.torvevio.platform.titan.starter.repository.internal;

import java.util.List;

import org.flowable.engine.history.HistoricActivityInstance;
import org.springframework.stereotype.Repository;

/**
 * The bean is registered under an explicit name equal to the interface's simple name.
 */
@Repository("HistoricActivityInstanceRepositoryCustom")
public interface HistoricActivityInstanceRepositoryCustom {
    /**
     * @param histories 批量刪除
     */
    void delete(List<HistoricActivityInstance> histories);

    /**
     * 刪除歷史活腫
     *
     * @param activities
     * @return
     */
    int delete(HistoricActivityInstance activities);

    /**
     * 根據任務id删除历史节点
     *
     * @param taskId
     * @return
     */
    int deleteByTaskId(String taskId);
}
