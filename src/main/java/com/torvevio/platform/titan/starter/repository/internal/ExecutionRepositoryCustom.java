package com.torvevio.platform.titan.starter.repository.internal;

import org.flowable.engine.impl.persistence.entity.ExecutionEntityImpl;
import org.springframework.stereotype.Repository;

/**
 * Works on rows of the engine table ACT_RU_EXECUTION by id. Both the update and delete return the
 * affected row count, so 0 means no row matched.
 */
@Repository("ExecutionRepositoryCustom")
public interface ExecutionRepositoryCustom {
    /**
     * 根据表ACT_RU_EXECUTION的id_进行删除
     *
     * @param executionGroupId
     *            ACT_RU_EXECUTION的id_
     * @return 返回受影响的行数
     */
    int deleteRuExecutionById(String executionGroupId);

    /**
     * 根据Id更新IS_ACTIVE_字段
     * @param executionId       ExcutionID
     * @param isActive          是否激活的
     */
    int updateIsActiveById(String executionId, int isActive);

    /**
     * 执行器实例的添加
     *
     * @param execution
     *            执行器对象
     * @return 返回受影响的行数
     */
    int insert(ExecutionEntityImpl execution);
}
