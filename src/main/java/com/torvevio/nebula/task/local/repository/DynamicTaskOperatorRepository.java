/*
 * Spring Data repository for DynamicTaskOperatorEntity rows keyed by a String id. It finds or
 * deletes the single operator record identified by task code, app code and application name.
 */
package com.torvevio.nebula.task.local.repository;

import com.torvevio.nebula.task.local.entity.DynamicTaskOperatorEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("DynamicTaskOperatorRepository")
public interface DynamicTaskOperatorRepository extends JpaRepository<DynamicTaskOperatorEntity, String>, JpaSpecificationExecutor<DynamicTaskOperatorEntity> {
    /**
     * JPQL lookup that must match all three identifiers. The return type is a single entity, so no
     * match yields null, and more than one match makes Spring Data throw rather than pick one.
     */
    @Query("from DynamicTaskOperatorEntity t "
            + "where t.taskCode = :taskCode "
            + "AND t.appCode = :appCode "
            + "AND t.applicationName = :applicationName "
    )
    public DynamicTaskOperatorEntity findByDynamicTaskCodeAndApplicationName(@Param("taskCode") String taskCode, @Param("appCode") String appCode, @Param("applicationName") String applicationName);

    @Modifying
    @Query(value = "delete from engine_dynamic_operator where task_code = :taskCode and app_code = :appCode and application_name =:applicationName ", nativeQuery = true)
    public void deleteByApplicationNameAndAppCodeAndTaskCode(@Param("taskCode") String taskCode, @Param("appCode") String appCode, @Param("applicationName") String applicationName);
}
