/*
 * Request-chain handler whose only work is passing control on, inside a method marked
 * Transactional with rollbackOn Exception.
 */
package com.torvevio.platform.core.service.invoke.handle.request;

import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeRequestHandle;

import javax.transaction.Transactional;

import org.springframework.stereotype.Component;

/**
 * @className: TransactionalHandle
 * @description: 指定带有事务的方法调用
 */
@Component("TransactionalHandle2")
public class TransactionalHandle implements InvokeRequestHandle {

    @Override
    @Transactional(rollbackOn = Exception.class)
    public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
        // The rest of the chain runs within this annotated call, so any Exception thrown
        // downstream is marked for rollback.
        chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
    }
}
