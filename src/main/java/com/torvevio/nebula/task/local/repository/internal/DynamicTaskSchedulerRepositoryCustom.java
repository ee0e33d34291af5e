/*
 * DynamicTaskSchedulerRepository extends this interface, so the paged search declared here can be
 * called on that repository next to its query methods.
 */
package com.torvevio.nebula.task.local.repository.internal;

import com.torvevio.nebula.task.dto.DynamicTaskSchedulerDto;
import com.torvevio.nebula.task.local.entity.DynamicTaskSchedulerEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository("DynamicTaskSchedulerRepositoryCustom")
public interface DynamicTaskSchedulerRepositoryCustom {
    /**
     * Takes paging from the Pageable and filter criteria from the DTO, and returns one page of
     * matching scheduler entities.
     */
    public Page<DynamicTaskSchedulerEntity> findByConditions(Pageable pageable, DynamicTaskSchedulerDto dynamicTaskSchedulerDto);
}
