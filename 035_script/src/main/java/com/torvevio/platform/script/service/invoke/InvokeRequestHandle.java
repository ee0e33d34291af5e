package com.torvevio.platform.script.service.invoke;

import com.torvevio.platform.script.context.InvokeProxyContext;
import com.torvevio.platform.script.exception.InvokeProxyException;

public interface InvokeRequestHandle {

    /**
     * Returning without calling chain.doHandle stops the whole chain, response handles included.
     */
    void doHandle(InvokeProxyContext invokeProxyContext, HandleChain chain) throws InvokeProxyException;
}
