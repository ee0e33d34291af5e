/*
 * Spring-backed form of the abstract transaction task service that resolves the target objects it
 * invokes, and its class loader, from the application context.
 */
package com.torvevio.platform.tcc.client.starter.service.internal;

import com.torvevio.platform.tcc.client.service.TransactionContextService;
import com.torvevio.platform.tcc.client.service.internal.AbstractTransactionTaskServiceImpl;
import com.torvevio.platform.tcc.common.service.NotifyService;
import com.torvevio.platform.tcc.common.service.UuidGenerationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * TCC事务执行和回滚子事务服务具体实现类
 */
public class TransactionTaskServiceImpl extends AbstractTransactionTaskServiceImpl {

    @Autowired
    private ApplicationContext applicationContext;

    public TransactionTaskServiceImpl(NotifyService notifyService, UuidGenerationService uuidGenerationService, TransactionContextService transactionContextService, String serviceGroup) {
        super(notifyService, uuidGenerationService, transactionContextService, serviceGroup);
    }

    @Override
    protected Object getTargetObject(Class<?> targetClass) {
        // This is a lookup by type: getBean throws when no bean of this class exists, or when
        // several match without a primary one.
        return this.applicationContext.getBean(targetClass);
    }

    @Override
    protected ClassLoader getClassLoader() {
        // Like the other use of applicationContext, this works only after field injection has run,
        // which is after the constructor.
        return this.applicationContext.getClassLoader();
    }
}
