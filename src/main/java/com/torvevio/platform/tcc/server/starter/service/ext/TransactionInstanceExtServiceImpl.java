/*
 * Builds the extended instance service by subclassing TransactionInstanceServiceImpl, so every
 * method of the base service is inherited and only the paged query is added here. Both
 * constructors simply forward to the matching superclass constructors.
 */
package com.torvevio.platform.tcc.server.starter.service.ext;

import com.torvevio.platform.tcc.common.pojo.TransactionInstance;
import com.torvevio.platform.tcc.common.service.NotifyService;
import com.torvevio.platform.tcc.common.service.UuidGenerationService;
import com.torvevio.platform.tcc.server.repository.TransactionInstanceRepository;
import com.torvevio.platform.tcc.server.service.ClientActivityHealthService;
import com.torvevio.platform.tcc.server.service.TransactionContextService;
import com.torvevio.platform.tcc.server.service.TransactionTaskService;
import com.torvevio.platform.tcc.server.service.internal.TransactionInstanceServiceImpl;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public class TransactionInstanceExtServiceImpl extends TransactionInstanceServiceImpl
		implements TransactionInstanceExtService {
	
	/**
	 * With no arguments, the superclass no-arg constructor runs implicitly and no collaborator is
	 * passed in here.
	 */
	public TransactionInstanceExtServiceImpl() {
	}
	
	public TransactionInstanceExtServiceImpl(
			UuidGenerationService idGenerationService, 
			TransactionTaskService transactionTaskService,
			TransactionContextService tccContextService, 
			TransactionInstanceRepository transactionInstanceRepository,
			ClientActivityHealthService clientActivityHealthService, 
			UuidGenerationService uuidGenerationService,
			NotifyService notifyService) {
		// All seven collaborators are forwarded in the order they are received. The two
		// UuidGenerationService parameters fill separate superclass slots, so swapping them
		// changes which generator each slot gets.
		super(idGenerationService, transactionTaskService, tccContextService, transactionInstanceRepository,
				clientActivityHealthService, uuidGenerationService, notifyService);
	}

	@Override
	public Page<TransactionInstance> findByCondition(Pageable pageable) {
		return null;
	}
}
