/*
 * Spring Data repository for the parameters of a dynamic task. It reads them in parameter order
 * and bulk-deletes them, both keyed by the owning task's id.
 */
package com.torvevio.nebula.task.local.repository;

import com.torvevio.nebula.task.local.entity.DynamicTaskParamEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("DynamicTaskParamRepository")
public interface DynamicTaskParamRepository extends JpaRepository<DynamicTaskParamEntity, String>, JpaSpecificationExecutor<DynamicTaskParamEntity> {
    /**
     * Filters through the dynamicTask association by its id and sorts by paramIndex, so callers
     * get parameters in positional order. An unknown id gives an empty list.
     */
    @Query("from DynamicTaskParamEntity t "
            + "where t.dynamicTask.id = :dynamicTaskId "
            + "order by t.paramIndex "
    )
    public List<DynamicTaskParamEntity> findByDynamicTask(@Param("dynamicTaskId") String dynamicTaskId);

    /**
     * Native delete on the dynamic_task column removes every parameter row of the task in one
     * statement, without loading entities.
     */
    @Modifying
    @Query(value = "delete from engine_dynamic_params where dynamic_task = :dynamicTaskId ", nativeQuery = true)
    public void deleteByDynamicTask(@Param("dynamicTaskId") String dynamicTaskId);
}
