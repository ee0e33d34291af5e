/*
 * Declares a paged, condition-based log search that DynamicTaskSchedulerLogRepository inherits
 * alongside its JPA methods.
 */
package com.torvevio.nebula.task.local.repository.internal;

import com.torvevio.nebula.task.dto.DynamicTaskSchedulerLogDto;
import com.torvevio.nebula.task.local.entity.DynamicTaskSchedulerLogEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository("DynamicTaskSchedulerLogRepositoryCustom")
public interface DynamicTaskSchedulerLogRepositoryCustom {

    /**
     * Filters come from the DTO, and paging and sorting come from the Pageable.
     */
    public Page<DynamicTaskSchedulerLogEntity> findByConditions(Pageable pageable, DynamicTaskSchedulerLogDto conditions);
}
