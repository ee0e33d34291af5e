/*
 * Spring-backed form of the abstract transaction instance service that supplies only the class
 * loader; the transaction logic itself sits in the superclass.
 */
package com.torvevio.platform.tcc.client.starter.service.internal;

import com.torvevio.platform.tcc.client.service.TransactionInstanceService;
import com.torvevio.platform.tcc.client.service.internal.AbstractTransactionInstanceServiceImpl;
import com.torvevio.platform.tcc.common.service.NotifyService;
import com.torvevio.platform.tcc.common.service.UuidGenerationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * 进行TCC事务控制业务
 */
public class TransactionInstanceServiceImpl extends AbstractTransactionInstanceServiceImpl implements TransactionInstanceService {

    /**
     * Field injection runs after the constructor, so getClassLoader would throw
     * NullPointerException if it were called during construction.
     */
    @Autowired
    private ApplicationContext applicationContext;

    public TransactionInstanceServiceImpl(UuidGenerationService uuidGenerationService, NotifyService notifyService, String serviceGroup) {
        super(uuidGenerationService, notifyService, serviceGroup);
    }

    @Override
    protected ClassLoader getClassLoader() {
        return this.applicationContext.getClassLoader();
    }
}
