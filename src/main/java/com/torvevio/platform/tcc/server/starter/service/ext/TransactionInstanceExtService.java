/*
 * Extends the transaction instance service contract with one extra query that returns instances
 * for the page described by the given Pageable.
 */
package com.torvevio.platform.tcc.server.starter.service.ext;

import com.torvevio.platform.tcc.common.pojo.TransactionInstance;
import com.torvevio.platform.tcc.server.service.TransactionInstanceService;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface TransactionInstanceExtService extends TransactionInstanceService {

	/**
	 * 按条件反查事务实例列表
	 * 
	 * @param pageable
	 */
	Page<TransactionInstance> findByCondition(Pageable pageable);
}
