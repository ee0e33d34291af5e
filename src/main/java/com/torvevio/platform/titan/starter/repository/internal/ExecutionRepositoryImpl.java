/*
 * Writes to the Flowable ACT_RU_EXECUTION table with native SQL through the shared EntityManager,
 * outside the engine's own APIs. It can delete an execution row, switch its IS_ACTIVE_ flag, and
 * insert a copy of an existing execution under a new id. Each method returns the affected row
 * count and relies on the caller's transaction, since executeUpdate fails without one.
 */
package com.torvevio.platform.titan.starter.repository.internal;

import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.flowable.engine.impl.persistence.entity.ExecutionEntityImpl;
import org.springframework.stereotype.Repository;

/**
 * 直接操作流程引擎表ACT_RU_EXECUTION的实现（回退、取回时修正执行实例）
 *
 */
@Repository("ExecutionRepositoryImpl")
public class ExecutionRepositoryImpl implements ExecutionRepositoryCustom {

    /**
     * Container-injected, transaction-bound EntityManager. The native statements below join
     * whatever transaction the caller has open.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public int deleteRuExecutionById(String executionGroupId) {
        // Removes the row whose ID_ equals the argument. It returns 1 when that row existed and 0
        // when it did not.
        return this.entityManager.createNativeQuery("DELETE FROM ACT_RU_EXECUTION WHERE ID_ = :id")
                .setParameter("id", executionGroupId).executeUpdate();
    }

    @Override
    public int updateIsActiveById(String executionId, int isActive) {
        // Sets IS_ACTIVE_ on one execution to the int passed in, for example 0 or 1. REV_ is left
        // as it is.
        return this.entityManager.createNativeQuery("UPDATE ACT_RU_EXECUTION SET IS_ACTIVE_ = :isActive WHERE ID_ = :id")
                .setParameter("isActive", isActive).setParameter("id", executionId).executeUpdate();
    }

    /**
     * 以给定的执行实例为模版插入一条新的执行实例（新的ID）
     */
    @Override
    public int insert(ExecutionEntityImpl execution) {
        // The new row gets a random UUID as ID_ and REV_ 1. Every other listed column is copied
        // from the given execution, so PROC_INST_ID_, PARENT_ID_ and ACT_ID_ equal the source's.
        // The generated id is not handed back; the caller only gets the row count.
        return this.entityManager.createNativeQuery("INSERT INTO ACT_RU_EXECUTION (ID_, REV_, PROC_INST_ID_, BUSINESS_KEY_, PARENT_ID_, "
                + "PROC_DEF_ID_, SUPER_EXEC_, ROOT_PROC_INST_ID_, ACT_ID_, IS_ACTIVE_, IS_CONCURRENT_, IS_SCOPE_, IS_EVENT_SCOPE_, "
                + "IS_MI_ROOT_, SUSPENSION_STATE_, TENANT_ID_, START_TIME_, START_USER_ID_, IS_COUNT_ENABLED_) "
                + "VALUES (:id, 1, :procInstId, :businessKey, :parentId, :procDefId, :superExec, :rootProcInstId, :actId, :active, "
                + ":concurrent, :scope, :eventScope, :miRoot, :suspensionState, :tenantId, :startTime, :startUserId, :countEnabled)")
                .setParameter("id", UUID.randomUUID().toString())
                .setParameter("procInstId", execution.getProcessInstanceId())
                .setParameter("businessKey", execution.getBusinessKey())
                .setParameter("parentId", execution.getParentId())
                .setParameter("procDefId", execution.getProcessDefinitionId())
                .setParameter("superExec", execution.getSuperExecutionId())
                .setParameter("rootProcInstId", execution.getRootProcessInstanceId())
                .setParameter("actId", execution.getActivityId())
                .setParameter("active", execution.isActive())
                .setParameter("concurrent", execution.isConcurrent())
                .setParameter("scope", execution.isScope())
                .setParameter("eventScope", execution.isEventScope())
                .setParameter("miRoot", execution.isMultiInstanceRoot())
                .setParameter("suspensionState", execution.getSuspensionState())
                .setParameter("tenantId", execution.getTenantId())
                .setParameter("startTime", execution.getStartTime())
                .setParameter("startUserId", execution.getStartUserId())
                .setParameter("countEnabled", execution.isCountEnabled())
                .executeUpdate();
    }
}
