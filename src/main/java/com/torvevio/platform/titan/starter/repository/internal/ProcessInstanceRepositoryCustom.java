/*
 * Declares one paged search over process instances, narrowed by the filled fields of a condition
 * entity; ProcessInstanceRepositoryImpl supplies it.
 */
package com.torvevio.platform.titan.starter.repository.internal;

import com.torvevio.platform.titan.starter.entity.ProcessInstanceEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository("ProcessInstanceRepositoryCustom")
public interface ProcessInstanceRepositoryCustom {

    Page<ProcessInstanceEntity> findByConditions(Pageable pageable, ProcessInstanceEntity entity);
}
