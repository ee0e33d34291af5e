package com.torvevio.platform.core.service.invoke;

import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;

import org.apache.commons.lang3.Validate;

/**
 * Returned by the builder. It starts the chain but is never a link in it.
 */
public class InvokeProxy implements HandleChain {

    private HandleChain targetHandleChain;
    private InvokeProxyContext invokeProxyContext;

    /**
     * The result is whatever the handles left on the context. Each call starts a new context, so no
     * result, exception or chain param of an earlier call is carried over.
     */
    public Object invoke(InvokeParams invokeParams) throws InvokeProxyException {
        Validate.notNull(this.targetHandleChain, "错误的代理目标，请检查!!");
        this.invokeProxyContext = new InvokeProxyContext();
        this.invokeProxyContext.setParams(invokeParams);

        this.targetHandleChain.doHandle(this.invokeProxyContext, ChainLogic.CONTINUE);

        return this.invokeProxyContext.getResult();
    }

    @Override
    public void doHandle(InvokeProxyContext context, ChainLogic chainLogic) throws InvokeProxyException {
        // Always throws, so the proxy cannot be used as a chain link.
        throw new IllegalArgumentException("不允许在服务过程代理器中直接调用doHandle(invokeProxyContext, ChainLogic)方法;");
    }

    void setTargetHandleChain(HandleChain target) {
        this.targetHandleChain = target;
    }
}
