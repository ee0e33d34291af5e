/*
 * A request step that reaches the next handle only by calling chain.doHandle itself.
 */
package com.torvevio.platform.core.service.invoke;

import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;

public interface InvokeRequestHandle {

    void doHandle(InvokeProxyContext invokeProxyContext, HandleChain chain) throws InvokeProxyException;
}
