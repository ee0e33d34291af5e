/*
 * Declares a paged search for process listener entities filtered by a condition entity; unlike its
 * neighbours it carries no @Repository annotation.
 */
package com.torvevio.platform.titan.starter.repository.internal;

import com.torvevio.platform.titan.starter.entity.ProcessListenerEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ProcessListenerRepositoryCustom {
	/**
	 * 根据条件查询流程监听器
	 * @param conditions
	 * @param pageable
	 * @return
	 */
	Page<ProcessListenerEntity> findByConditions(ProcessListenerEntity conditions, Pageable pageable);
}
